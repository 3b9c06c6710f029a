/*
 * Builds {"address": {"action": "delete", "address_id": ...}}; the id comes from the chained
 * setter and the wrapping from ContextMicroappRequest.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the "address" microapp that deletes one of the logged-in user's addresses.
 */
public class WarplyDeleteAddressRequest extends ContextMicroappRequest {
    private static final String ACTION = "delete";
    private static final String MICROAPP_ADDRESS = "address";
    private static final String KEY_ADDRESS_ID = "address_id";

    private String mAddressId;

    public WarplyDeleteAddressRequest() {
        super(MICROAPP_ADDRESS, ACTION);
    }

    public WarplyDeleteAddressRequest setAddressId(String addressId) {
        mAddressId = addressId;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // With no id set, putOpt leaves the key out and only the action is sent.
        json.putOpt(KEY_ADDRESS_ID, mAddressId);
    }
}
