package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "contact" microapp: the user's name, email and message for the brand. Fields
 * left unset are not sent.
 */
public class WarplyContactRequest {
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MSG = "msg";

    private String mName;
    private String mEmail;
    private String mMsg;

    public WarplyContactRequest setName(String name) {
        mName = name;
        return this;
    }

    public WarplyContactRequest setEmail(String email) {
        mEmail = email;
        return this;
    }

    public WarplyContactRequest setMsg(String msg) {
        mMsg = msg;
        return this;
    }

    /**
     * The body has no action key: only the fields that are set, and {} when none are.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_NAME, mName);
            json.putOpt(KEY_EMAIL, mEmail);
            json.putOpt(KEY_MSG, mMsg);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        // Not a MicroappActionRequest, so it builds the same kind of signature itself from
        // MICROAPP_CONTACT and the body's hash.
        return WarpConstants.MICROAPP_CONTACT + toJson().toString().hashCode();
    }
}
