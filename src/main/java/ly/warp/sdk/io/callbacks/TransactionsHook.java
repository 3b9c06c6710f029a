package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.TransactionsList;

/**
 * Parses a server response into a TransactionsList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged, so a 401 reaches WarplyManager's token
 * refresh.
 */
public class TransactionsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<TransactionsList> mReceiver;
    private final String mRequestSignature;

    public TransactionsHook(CallbackReceiver<TransactionsList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new TransactionsList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
