/*
 * The superclass receives the coupon microapp and the validate action; putFields is the hook this
 * class overrides to add the coupon code to the JSON it is given, and putOpt adds nothing when no
 * coupon was set.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "coupon" microapp that asks whether a coupon code is valid.
 */
public class WarplyValidateCouponRequest extends MicroappActionRequest {
    private static final String ACTION = "validate";
    private static final String KEY_COUPON = "coupon";

    private String mCoupon;

    public WarplyValidateCouponRequest() {
        super(WarpConstants.MICROAPP_COUPONS, ACTION);
    }

    public WarplyValidateCouponRequest setCoupon(String coupon) {
        mCoupon = coupon;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.putOpt(KEY_COUPON, mCoupon);
    }
}
