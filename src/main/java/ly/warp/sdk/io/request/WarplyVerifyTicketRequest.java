/*
 * Holds one ticket string; toJson wraps it under the ticket key in a new object, which stays empty
 * when the ticket is unset because putOpt ignores null.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that exchanges a partner's ticket for the user's session tokens.
 */
public class WarplyVerifyTicketRequest {
    private static final String KEY_TICKET = "ticket";

    private String mTicket;

    public WarplyVerifyTicketRequest setTicket(String ticket) {
        mTicket = ticket;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_TICKET, mTicket);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
