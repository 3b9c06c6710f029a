package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.MerchantCategoriesList;

/**
 * Parses a server response into a MerchantCategoriesList that keeps the request's signature.
 */
public class MerchantCategoriesHook extends ListHook<MerchantCategoriesList> {

    public MerchantCategoriesHook(CallbackReceiver<MerchantCategoriesList> receiver, String requestSignature) {
        // MerchantCategoriesList::new fits the parser ListHook expects: answer and signature in.
        super(receiver, requestSignature, MerchantCategoriesList::new);
    }
}
