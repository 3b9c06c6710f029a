/*
 * Collects a user id, the reset code and the new password through setters that return this for
 * chaining, and toJson writes them under id, code and new_password. Each call builds a new object
 * from the current fields, and putOpt leaves out any value that is null, so nothing here checks
 * that all three were set.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that completes a password reset: the user's id, the code the server sent and the new
 * password.
 */
public class WarplyResetPasswordRequest {
    private static final String KEY_ID = "id";
    private static final String KEY_CODE = "code";
    private static final String KEY_NEW_PASSWORD = "new_password";

    private String mId;
    private String mCode;
    private String mNewPassword;

    public WarplyResetPasswordRequest setId(String id) {
        mId = id;
        return this;
    }

    public WarplyResetPasswordRequest setCode(String code) {
        mCode = code;
        return this;
    }

    public WarplyResetPasswordRequest setNewPassword(String newPassword) {
        mNewPassword = newPassword;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ID, mId);
            json.putOpt(KEY_CODE, mCode);
            json.putOpt(KEY_NEW_PASSWORD, mNewPassword);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
