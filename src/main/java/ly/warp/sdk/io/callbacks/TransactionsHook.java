package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.TransactionsList;

/**
 * Parses a server response into a TransactionsList that keeps the request's signature.
 */
public class TransactionsHook extends ListHook<TransactionsList> {

    public TransactionsHook(CallbackReceiver<TransactionsList> receiver, String requestSignature) {
        // TransactionsList::new fits the parser that ListHook expects from subclasses.
        super(receiver, requestSignature, TransactionsList::new);
    }
}
