package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that starts a password reset: the user's id. The server sends the user a reset code.
 */
public class WarplyForgotPasswordRequest {
    private static final String KEY_ID = "id";

    private String mId;

    public WarplyForgotPasswordRequest setId(String id) {
        mId = id;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // An unset id is left out, giving the body {}.
            json.putOpt(KEY_ID, mId);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
