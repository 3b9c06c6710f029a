package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "transactions" microapp that buys a product of the catalogue with the logged-in
 * user's points.
 */
public class WarplyRedeemProductRequest extends MicroappActionRequest {
    private static final String ACTION = "redeem_product";
    private static final String KEY_PRODUCT_ID = "product_id";

    private String mProductId;

    public WarplyRedeemProductRequest() {
        // A purchase goes to the transactions microapp, not the products one.
        super(WarpConstants.MICROAPP_TRANSACTIONS, ACTION);
    }

    public WarplyRedeemProductRequest setProductId(String productId) {
        mProductId = productId;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // A null product id leaves the key out of the body rather than sending JSON null.
        json.putOpt(KEY_PRODUCT_ID, mProductId);
    }
}
