package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CouponsetsList;

/**
 * Parses a server response into a CouponsetsList that keeps the request's signature.
 */
public class CouponsetsHook extends ListHook<CouponsetsList> {

    public CouponsetsHook(CallbackReceiver<CouponsetsList> receiver, String requestSignature) {
        // CouponsetsList::new fits the parser that ListHook expects from subclasses.
        super(receiver, requestSignature, CouponsetsList::new);
    }
}
