package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CouponList;

/**
 * Parses a server response into a CouponList that keeps the request's signature.
 */
public class CouponsHook extends ListHook<CouponList> {

    public CouponsHook(CallbackReceiver<CouponList> receiver, String requestSignature) {
        // CouponList::new fits the parser that ListHook takes.
        super(receiver, requestSignature, CouponList::new);
    }
}
