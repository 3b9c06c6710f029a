package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.TagsList;

/**
 * Parses a server response into a TagsList that keeps the request's signature.
 */
public class TagsHook extends ListHook<TagsList> {

    public TagsHook(CallbackReceiver<TagsList> receiver, String requestSignature) {
        // TagsList::new fits the parser that ListHook takes.
        super(receiver, requestSignature, TagsList::new);
    }
}
