package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.MerchantList;

/**
 * Parses a server response into a MerchantList that keeps the request's signature.
 */
public class MerchantsHook extends ListHook<MerchantList> {

    public MerchantsHook(CallbackReceiver<MerchantList> receiver, String requestSignature) {
        // MerchantList::new fits the parser that ListHook expects from subclasses.
        super(receiver, requestSignature, MerchantList::new);
    }
}
