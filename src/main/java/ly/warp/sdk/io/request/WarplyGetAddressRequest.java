package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "address" microapp that asks for the logged-in user's addresses.
 */
public class WarplyGetAddressRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "get";
    private static final String MICROAPP_ADDRESS = "address";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json = new JSONObject().put(MICROAPP_ADDRESS, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        return MICROAPP_ADDRESS + toJson().toString().hashCode();
    }
}
