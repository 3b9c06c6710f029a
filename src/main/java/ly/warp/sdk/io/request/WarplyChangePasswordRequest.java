/*
 * Builds a flat password-change body from two chained setters; unlike the microapp requests it has
 * no action key and no signature.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of a password change for the logged-in user: the old password and the new one.
 */
public class WarplyChangePasswordRequest {
    private static final String KEY_OLD_PASSWORD = "old_password";
    private static final String KEY_NEW_PASSWORD = "new_password";

    private String mOldPassword;
    private String mNewPassword;

    public WarplyChangePasswordRequest setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
        return this;
    }

    public WarplyChangePasswordRequest setNewPassword(String newPassword) {
        mNewPassword = newPassword;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out a null password, so an unset one gives a body without that key
            // rather than an error.
            json.putOpt(KEY_OLD_PASSWORD, mOldPassword);
            json.putOpt(KEY_NEW_PASSWORD, mNewPassword);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
