package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that changes the logged-in user's profile through the "consumer_data" microapp.
 * Fields left unset are not sent and stay as they are.
 */
public class WarplyEditConsumerRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "update";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";

    private String mFirstname;
    private String mLastname;

    public WarplyEditConsumerRequest setFirstname(String firstname) {
        mFirstname = firstname;
        return this;
    }

    public WarplyEditConsumerRequest setLastname(String lastname) {
        mLastname = lastname;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_FIRSTNAME, mFirstname);
            json.putOpt(KEY_LASTNAME, mLastname);
            json = new JSONObject().put(WarpConstants.MICROAPP_CONSUMER_DATA, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
