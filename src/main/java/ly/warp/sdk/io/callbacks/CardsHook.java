package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.CardList;

/**
 * Parses a server response into a CardList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged, so a 401 reaches WarplyManager's token
 * refresh.
 */
public class CardsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<CardList> mReceiver;
    private final String mRequestSignature;

    public CardsHook(CallbackReceiver<CardList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new CardList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
