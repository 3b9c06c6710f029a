package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of a microapp request that carries only its action: {"action": ...}.
 */
public abstract class MicroappActionRequest {
    private static final String KEY_ACTION = "action";
    private final String mMicroapp;
    private final String mAction;

    protected MicroappActionRequest(String microapp, String action) {
        mMicroapp = microapp;
        mAction = action;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, mAction);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        return mMicroapp + toJson().toString().hashCode();
    }
}
