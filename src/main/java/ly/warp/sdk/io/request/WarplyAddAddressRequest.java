/*
 * Builds the body for adding an address: the fields set through the chained setters go beside the
 * "add" action, and ContextMicroappRequest wraps it under "address", giving {"address": {"action":
 * "add", "friendly_name": ..., "address": ..., "city": ...}}.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the "address" microapp that adds an address to the logged-in user's addresses.
 */
public class WarplyAddAddressRequest extends ContextMicroappRequest {
    private static final String ACTION = "add";
    private static final String MICROAPP_ADDRESS = "address";
    private static final String KEY_FRIENDLY_NAME = "friendly_name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";

    private String mFriendlyName;
    private String mAddress;
    private String mCity;

    public WarplyAddAddressRequest() {
        super(MICROAPP_ADDRESS, ACTION);
    }

    public WarplyAddAddressRequest setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
        return this;
    }

    public WarplyAddAddressRequest setAddress(String address) {
        mAddress = address;
        return this;
    }

    public WarplyAddAddressRequest setCity(String city) {
        mCity = city;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // putOpt skips a null value, so an unset field is left out of the body; an empty string is
        // still sent.
        json.putOpt(KEY_FRIENDLY_NAME, mFriendlyName);
        json.putOpt(KEY_ADDRESS, mAddress);
        json.putOpt(KEY_CITY, mCity);
    }
}
