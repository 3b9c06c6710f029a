/*
 * Builds a flat {"action": "delete_card", "card_id": ...} body; unlike the address requests it is
 * not wrapped under the microapp's name.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "cards" microapp that deletes one of the logged-in user's cards.
 */
public class WarplyDeleteCardRequest extends MicroappActionRequest {
    private static final String ACTION = "delete_card";
    private static final String KEY_CARD_ID = "card_id";

    private String mCardId;

    public WarplyDeleteCardRequest() {
        super(WarpConstants.MICROAPP_CARDS, ACTION);
    }

    public WarplyDeleteCardRequest setCardId(String cardId) {
        mCardId = cardId;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // putOpt leaves out a null id, so the body then carries only the action.
        json.putOpt(KEY_CARD_ID, mCardId);
    }
}
