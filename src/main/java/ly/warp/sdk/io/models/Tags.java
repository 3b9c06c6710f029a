package ly.warp.sdk.io.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of a TagsList. The entry is kept as the JSON text the server sent, since a JSONObject
 * is not Serializable; a non-object entry arrives here as null and is kept as null.
 */
public class Tags implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mJson;

    public Tags(JSONObject json) {
        // The text is taken now, so later changes to json do not reach this entry.
        mJson = json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        // A null entry prints as "null" and does not throw.
        return String.valueOf(mJson);
    }
}
