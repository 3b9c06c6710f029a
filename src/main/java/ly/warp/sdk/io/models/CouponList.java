/*
 * Binds MicroappList's parsing to MAPP_COUPON, the same key CouponsetsList reads, so both hold the
 * same entries of one answer.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The logged-in user's coupons, from json.context.MAPP_COUPON.result.
 */
public class CouponList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    public CouponList(JSONObject json, String signature) {
        super(json, signature, "MAPP_COUPON");
    }
}
