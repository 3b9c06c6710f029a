package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "cards" microapp that deletes one of the logged-in user's cards.
 */
public class WarplyDeleteCardRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "delete_card";
    private static final String KEY_CARD_ID = "card_id";

    private String mCardId;

    public WarplyDeleteCardRequest setCardId(String cardId) {
        mCardId = cardId;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_CARD_ID, mCardId);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
