package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the authorize step of a login or registration: it asks for an authorization code
 * for the client that the login (or registration) response named, with the user's credentials
 * from the login (or registration) request.
 */
public class WarplyAuthorizeRequest {
    private static final String KEY_RESPONSE_TYPE = "response_type";
    private static final String RESPONSE_TYPE = "code";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_ID = "id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REGISTER = "register";

    /**
     * Starts empty, so toJson still works when no setter was called and only leaves these values
     * out.
     */
    private JSONObject mInitialData = new JSONObject();
    private JSONObject mAuthorizeData = new JSONObject();
    private boolean mIsRegister = false;

    /** The login or registration request's JSON. */
    public WarplyAuthorizeRequest setInitialData(JSONObject initialData) {
        // initialData must not be null, because toJson reads from it directly.
        mInitialData = initialData;
        return this;
    }

    /** The login or registration response, with the client's id. */
    public WarplyAuthorizeRequest setAuthorizeData(JSONObject authorizeData) {
        // authorizeData must not be null; only its client_id is read.
        mAuthorizeData = authorizeData;
        return this;
    }

    public WarplyAuthorizeRequest setIsRegister(boolean isRegister) {
        mIsRegister = isRegister;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_RESPONSE_TYPE, RESPONSE_TYPE);
            // optString(key, null) gives null when the key is missing, so putOpt drops it instead
            // of sending "".
            json.putOpt(KEY_CLIENT_ID, mAuthorizeData.optString(KEY_CLIENT_ID, null));
            json.putOpt(KEY_ID, mInitialData.optString(KEY_ID, null));
            json.putOpt(KEY_PASSWORD, mInitialData.optString(KEY_PASSWORD, null));
            // register is always sent, and it is false unless set.
            json.put(KEY_REGISTER, mIsRegister);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
