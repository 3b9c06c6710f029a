package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "coupon" microapp that redeems a coupon set into a coupon of the logged-in
 * user, for the set's points.
 */
public class WarplyRedeemCouponRequest extends MicroappActionRequest {
    private static final String ACTION = "redeem";
    private static final String KEY_COUPONSET = "couponset";

    private String mCouponset;

    /**
     * Shares the "coupon" microapp with validate and user coupons. The action picks the operation.
     */
    public WarplyRedeemCouponRequest() {
        super(WarpConstants.MICROAPP_COUPONS, ACTION);
    }

    public WarplyRedeemCouponRequest setCouponset(String couponset) {
        mCouponset = couponset;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // A null coupon set leaves the key out of the body.
        json.putOpt(KEY_COUPONSET, mCouponset);
    }
}
