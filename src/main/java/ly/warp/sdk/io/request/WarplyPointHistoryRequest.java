package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that asks the "points" microapp for the logged-in user's points history.
 */
public class WarplyPointHistoryRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "history";
    private static final String MICROAPP_POINTS = "points";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json = new JSONObject().put(MICROAPP_POINTS, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        return MICROAPP_POINTS + toJson().toString().hashCode();
    }
}
