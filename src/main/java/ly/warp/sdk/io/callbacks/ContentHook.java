package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.ContentList;

/**
 * Parses a server response into a ContentList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class ContentHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<ContentList> mReceiver;
    private final String mRequestSignature;

    public ContentHook(CallbackReceiver<ContentList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new ContentList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
