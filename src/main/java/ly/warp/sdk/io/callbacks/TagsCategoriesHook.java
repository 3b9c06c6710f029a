package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.TagsCategoriesList;

/**
 * Parses a server response into a TagsCategoriesList that keeps the request's signature.
 */
public class TagsCategoriesHook extends ListHook<TagsCategoriesList> {

    public TagsCategoriesHook(CallbackReceiver<TagsCategoriesList> receiver, String requestSignature) {
        // TagsCategoriesList::new fits the parser ListHook expects: answer and signature in.
        super(receiver, requestSignature, TagsCategoriesList::new);
    }
}
