package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the last step of a login or registration: it exchanges the authorization code for
 * access and refresh tokens, with the client's credentials.
 */
public class WarplyTokenAuthorizeRequest {
    private static final String KEY_GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE = "authorization_code";
    private static final String KEY_CODE = "code";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_REGISTER = "register";

    /**
     * Starts empty, so toJson without setAuthorizeData sends only the grant type and register.
     */
    private JSONObject mAuthorizeData = new JSONObject();
    private boolean mIsRegister = false;

    /** The login or registration response (client id and secret) with the code merged in. */
    public WarplyTokenAuthorizeRequest setAuthorizeData(JSONObject authorizeData) {
        mAuthorizeData = authorizeData;
        return this;
    }

    public WarplyTokenAuthorizeRequest setIsRegister(boolean isRegister) {
        mIsRegister = isRegister;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_GRANT_TYPE, GRANT_TYPE);
            // optString with a null fallback gives null for a missing key, and putOpt then leaves
            // the key out. A number is sent as its text.
            json.putOpt(KEY_CODE, mAuthorizeData.optString(KEY_CODE, null));
            json.putOpt(KEY_CLIENT_ID, mAuthorizeData.optString(KEY_CLIENT_ID, null));
            json.putOpt(KEY_CLIENT_SECRET, mAuthorizeData.optString(KEY_CLIENT_SECRET, null));
            // Always sent, and false unless setIsRegister(true) was called. Example: code "c1" and
            // client id "k" give {grant_type:authorization_code, code:c1, client_id:k,
            // register:false}.
            json.put(KEY_REGISTER, mIsRegister);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
