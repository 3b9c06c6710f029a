package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of a registration: the new user's id, password and email. With autologin the
 * registration goes on to authorize and store tokens, as a login does; the flag is not sent.
 */
public class WarplyRegisterRequest {
    private static final String KEY_ID = "id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_EMAIL = "email";

    private String mId;
    private String mPassword;
    private String mEmail;
    private boolean mAutologin = false;

    public WarplyRegisterRequest setId(String id) {
        mId = id;
        return this;
    }

    public WarplyRegisterRequest setPassword(String password) {
        mPassword = password;
        return this;
    }

    public WarplyRegisterRequest setEmail(String email) {
        mEmail = email;
        return this;
    }

    public WarplyRegisterRequest setAutologin(boolean autologin) {
        mAutologin = autologin;
        return this;
    }

    /**
     * False unless setAutologin(true) was called.
     */
    public boolean getAutologin() {
        return mAutologin;
    }

    /**
     * Any field still null is left out by putOpt, so a registration without an email sends just
     * the id and password.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ID, mId);
            json.putOpt(KEY_PASSWORD, mPassword);
            json.putOpt(KEY_EMAIL, mEmail);
        } catch (JSONException e) {
            // On error the fields already put are kept and the object is returned.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
