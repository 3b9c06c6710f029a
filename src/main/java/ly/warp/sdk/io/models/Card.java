package ly.warp.sdk.io.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A card of the logged-in user, from the "result" of the add-card request. The entry is kept as the JSON text the server sent, since a JSONObject is not
 * Serializable.
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mJson;

    public Card(JSONObject json) {
        // A null entry is kept as null rather than as empty text.
        mJson = json != null ? json.toString() : null;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null entry into the text "null" instead of returning null.
        return String.valueOf(mJson);
    }
}
