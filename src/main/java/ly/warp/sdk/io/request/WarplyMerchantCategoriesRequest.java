package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "shops" microapp that asks for the merchant categories rather than the merchants.
 */
public class WarplyMerchantCategoriesRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "retrieve_categories";

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        return WarpConstants.MICROAPP_SHOPS + toJson().toString().hashCode();
    }
}
