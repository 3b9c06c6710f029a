package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that asks the "transactions" microapp for the logged-in user's transactions.
 */
public class WarplyTransactionHistoryRequest extends ContextMicroappRequest {
    private static final String ACTION = "history";

    public WarplyTransactionHistoryRequest() {
        // Same "history" action as the points history. This one lists transactions.
        super(WarpConstants.MICROAPP_TRANSACTIONS, ACTION);
    }
}
