package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "address" microapp that changes one of the logged-in user's addresses.
 * Fields left unset are not sent and stay as they are.
 */
public class WarplyEditAddressRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "edit";
    private static final String MICROAPP_ADDRESS = "address";
    private static final String KEY_ADDRESS_ID = "address_id";
    private static final String KEY_FRIENDLY_NAME = "friendly_name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";

    private String mAddressId;
    private String mFriendlyName;
    private String mAddress;
    private String mCity;

    public WarplyEditAddressRequest setAddressId(String addressId) {
        mAddressId = addressId;
        return this;
    }

    public WarplyEditAddressRequest setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
        return this;
    }

    public WarplyEditAddressRequest setAddress(String address) {
        mAddress = address;
        return this;
    }

    public WarplyEditAddressRequest setCity(String city) {
        mCity = city;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_ADDRESS_ID, mAddressId);
            json.putOpt(KEY_FRIENDLY_NAME, mFriendlyName);
            json.putOpt(KEY_ADDRESS, mAddress);
            json.putOpt(KEY_CITY, mCity);
            json = new JSONObject().put(MICROAPP_ADDRESS, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
