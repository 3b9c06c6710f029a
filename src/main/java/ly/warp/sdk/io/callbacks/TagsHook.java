package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.TagsList;

/**
 * Parses a server response into a TagsList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class TagsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<TagsList> mReceiver;
    private final String mRequestSignature;

    public TagsHook(CallbackReceiver<TagsList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new TagsList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
