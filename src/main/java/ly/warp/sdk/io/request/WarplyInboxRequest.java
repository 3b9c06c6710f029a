package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "offers" request of the inbox: the body for the inbox, the body for the in-app inbox, and
 * a signature that names its cached result (also as a file name).
 */
public class WarplyInboxRequest {

    private static final String KEY_ACTION = "action";
    private static final String ACTION_RETRIEVE = "retrieve";
    private static final String ACTION_RETRIEVE_IN_APP = "retrieve_inapp";

    public WarplyInboxRequest() {
    }

    public long getCacheUpdateInterval() {
        return WarpConstants.INBOX_UPDATE_INTERVAL;
    }

    /**
     * Taken from the retrieve body only; the in-app body plays no part.
     */
    public String getSignature() {
        // toHexString reads the hash as unsigned, so a negative hash gives eight hex digits and no
        // minus sign. That keeps the name usable as a file name.
        return "inbox_" + Integer.toHexString(toJson().toString().hashCode());
    }

    public JSONObject toJson() {
        return action(ACTION_RETRIEVE);
    }

    public JSONObject toJsonInApp() {
        return action(ACTION_RETRIEVE_IN_APP);
    }

    private static JSONObject action(String action) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, action);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
