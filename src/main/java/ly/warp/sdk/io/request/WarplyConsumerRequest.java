package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that asks the "consumer_data" microapp for the logged-in user's profile.
 */
public class WarplyConsumerRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "get";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json = new JSONObject().put(WarpConstants.MICROAPP_CONSUMER_DATA, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
