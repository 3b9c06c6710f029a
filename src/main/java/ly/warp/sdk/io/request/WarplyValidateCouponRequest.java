package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "coupon" microapp that asks whether a coupon code is valid.
 */
public class WarplyValidateCouponRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "validate";
    private static final String KEY_COUPON = "coupon";

    private String mCoupon;

    public WarplyValidateCouponRequest setCoupon(String coupon) {
        mCoupon = coupon;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_COUPON, mCoupon);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
