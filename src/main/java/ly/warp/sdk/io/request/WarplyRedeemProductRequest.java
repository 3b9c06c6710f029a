package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "transactions" microapp that buys a product of the catalogue with the logged-in
 * user's points.
 */
public class WarplyRedeemProductRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "redeem_product";
    private static final String KEY_PRODUCT_ID = "product_id";

    private String mProductId;

    public WarplyRedeemProductRequest setProductId(String productId) {
        mProductId = productId;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_PRODUCT_ID, mProductId);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
