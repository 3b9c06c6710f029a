package ly.warp.sdk.io.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The logged-in user's profile, from the "result" of the consumer request. The entry is kept as the JSON text the server sent, since a JSONObject is not
 * Serializable.
 */
public class Consumer implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mJson;

    public Consumer(JSONObject json) {
        // A null profile is kept as null rather than as empty text.
        mJson = json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        // A null profile prints as the text "null", so this never returns null.
        return String.valueOf(mJson);
    }
}
