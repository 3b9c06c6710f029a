package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.MerchantList;

/**
 * Parses a server response into a MerchantList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class MerchantsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<MerchantList> mReceiver;
    private final String mRequestSignature;

    public MerchantsHook(CallbackReceiver<MerchantList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new MerchantList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
