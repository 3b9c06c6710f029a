/*
 * Builds the body for editing an address: address_id picks the address and the other set fields go
 * beside the "edit" action, all wrapped by ContextMicroappRequest as {"address": {...}}.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the "address" microapp that changes one of the logged-in user's addresses.
 * Fields left unset are not sent and stay as they are.
 */
public class WarplyEditAddressRequest extends ContextMicroappRequest {
    private static final String ACTION = "edit";
    private static final String MICROAPP_ADDRESS = "address";
    private static final String KEY_ADDRESS_ID = "address_id";
    private static final String KEY_FRIENDLY_NAME = "friendly_name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";

    /**
     * All four start null; each setter returns this for chaining and may be called again, the last
     * value winning.
     */
    private String mAddressId;
    private String mFriendlyName;
    private String mAddress;
    private String mCity;

    public WarplyEditAddressRequest() {
        super(MICROAPP_ADDRESS, ACTION);
    }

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

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // Each null field is skipped by putOpt; the inner "address" key sits inside the outer
        // "address" object, one level down, so the two do not clash.
        json.putOpt(KEY_ADDRESS_ID, mAddressId);
        json.putOpt(KEY_FRIENDLY_NAME, mFriendlyName);
        json.putOpt(KEY_ADDRESS, mAddress);
        json.putOpt(KEY_CITY, mCity);
    }
}
