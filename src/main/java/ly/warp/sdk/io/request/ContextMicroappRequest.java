package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of a microapp request that is posted through the "context" microapp, and so names its
 * own microapp: {microapp: {"action": ..., ...}}.
 */
public abstract class ContextMicroappRequest extends MicroappActionRequest {

    protected ContextMicroappRequest(String microapp, String action) {
        super(microapp, action);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // Nests the body under its microapp. For example, {"action":"get"} becomes
            // {"address":{"action":"get"}}. getSignature hashes this wrapped form.
            json = new JSONObject().put(mMicroapp, json);
        } catch (JSONException e) {
            // If the put fails, the unwrapped body is returned as it is.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
