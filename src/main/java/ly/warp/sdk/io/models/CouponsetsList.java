/*
 * Binds MicroappList's parsing to MAPP_COUPON, the key CouponList also reads, so both hold the
 * same entries of one answer.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The coupon sets, from json.context.MAPP_COUPON.result.
 */
public class CouponsetsList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    public CouponsetsList(JSONObject json, String signature) {
        super(json, signature, "MAPP_COUPON");
    }
}
