package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of a microapp request: its action and its own fields, {"action": ..., ...}.
 */
public abstract class MicroappActionRequest {
    private static final String KEY_ACTION = "action";
    protected final String mMicroapp;
    private final String mAction;

    protected MicroappActionRequest(String microapp, String action) {
        mMicroapp = microapp;
        mAction = action;
    }

    /** Puts the request's own fields beside its action; unset ones are left out. */
    protected void putFields(JSONObject json) throws JSONException {
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, mAction);
            // Fields go in after the action, so a field named "action" would replace it.
            putFields(json);
        } catch (JSONException e) {
            // A failed put returns whatever was built so far instead of throwing.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        // The hash may be negative. For example, "cards" with a hash of -123 gives "cards-123".
        // Equal bodies give equal signatures.
        return mMicroapp + toJson().toString().hashCode();
    }
}
