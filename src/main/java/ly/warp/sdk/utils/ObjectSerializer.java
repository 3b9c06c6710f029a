package ly.warp.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A small disk cache: each object is kept as a file under the app's cache directory.
 */
public class ObjectSerializer {

    private final File mDirectory;

    public ObjectSerializer(Context context) {
        // The system may clear the cache directory, so a read can find nothing at any time.
        mDirectory = context.getCacheDir();
    }

    public void serialize(Serializable object, String fileName) {
        // Writes over any file of the same name. An object with an unserializable field fails here
        // and is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDirectory, fileName)))) {
            out.writeObject(object);
        } catch (IOException e) {
            WarpUtils.log("ObjectSerializer could not write " + fileName, e);
        }
    }

    /**
     * @return the stored object, or null when nothing is stored or it can't be read
     */
    public Object deserialize(String fileName) {
        File file = new File(mDirectory, fileName);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A class changed incompatibly since the write fails to read and gives null, like a
            // missing file.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            WarpUtils.log("ObjectSerializer could not read " + fileName, e);
            return null;
        }
    }
}
