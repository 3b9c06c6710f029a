package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.TagsCategoriesList;

/**
 * Parses a server response into a TagsCategoriesList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class TagsCategoriesHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<TagsCategoriesList> mReceiver;
    private final String mRequestSignature;

    public TagsCategoriesHook(CallbackReceiver<TagsCategoriesList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new TagsCategoriesList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
