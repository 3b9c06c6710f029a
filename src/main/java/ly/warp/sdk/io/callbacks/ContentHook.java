package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.ContentList;

/**
 * Parses a server response into a ContentList that keeps the request's signature.
 */
public class ContentHook extends ListHook<ContentList> {

    public ContentHook(CallbackReceiver<ContentList> receiver, String requestSignature) {
        // ContentList::new fits the parser that ListHook takes.
        super(receiver, requestSignature, ContentList::new);
    }
}
