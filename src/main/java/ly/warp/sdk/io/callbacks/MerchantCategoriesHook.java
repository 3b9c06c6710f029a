package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.MerchantCategoriesList;

/**
 * Parses a server response into a MerchantCategoriesList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class MerchantCategoriesHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<MerchantCategoriesList> mReceiver;
    private final String mRequestSignature;

    public MerchantCategoriesHook(CallbackReceiver<MerchantCategoriesList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new MerchantCategoriesList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
