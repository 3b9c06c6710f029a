package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "coupon" microapp that redeems a coupon set into a coupon of the logged-in
 * user, for the set's points.
 */
public class WarplyRedeemCouponRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "redeem";
    private static final String KEY_COUPONSET = "couponset";

    private String mCouponset;

    public WarplyRedeemCouponRequest setCouponset(String couponset) {
        mCouponset = couponset;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ACTION, ACTION);
            json.putOpt(KEY_COUPONSET, mCouponset);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
