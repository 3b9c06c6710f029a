package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CardList;

/**
 * Parses a server response into a CardList that keeps the request's signature.
 */
public class CardsHook extends ListHook<CardList> {

    public CardsHook(CallbackReceiver<CardList> receiver, String requestSignature) {
        // CardList::new fits the parser ListHook expects from its subclasses.
        super(receiver, requestSignature, CardList::new);
    }
}
