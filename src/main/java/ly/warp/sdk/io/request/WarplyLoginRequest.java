package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of a login: the user's id and password. Its JSON is also the initial data of the
 * authorize step that follows.
 */
public class WarplyLoginRequest {
    private static final String KEY_ID = "id";
    private static final String KEY_PASSWORD = "password";

    private String mId;
    private String mPassword;

    public WarplyLoginRequest setId(String id) {
        mId = id;
        return this;
    }

    public WarplyLoginRequest setPassword(String password) {
        mPassword = password;
        return this;
    }

    /**
     * putOpt leaves out a null id or password, so an unset field is absent from the JSON rather
     * than JSON null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ID, mId);
            json.putOpt(KEY_PASSWORD, mPassword);
        } catch (JSONException e) {
            // On error the JSON built so far is returned and nothing is thrown.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
