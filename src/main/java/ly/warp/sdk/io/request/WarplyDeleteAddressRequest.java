package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "address" microapp that deletes one of the logged-in user's addresses.
 */
public class WarplyDeleteAddressRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "delete";
    private static final String MICROAPP_ADDRESS = "address";
    private static final String KEY_ADDRESS_ID = "address_id";

    private String mAddressId;

    public WarplyDeleteAddressRequest setAddressId(String addressId) {
        mAddressId = addressId;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_ADDRESS_ID, mAddressId);
            json = new JSONObject().put(MICROAPP_ADDRESS, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
