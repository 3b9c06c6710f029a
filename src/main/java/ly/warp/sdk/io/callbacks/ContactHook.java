package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

/**
 * Hands the "contact" microapp's response to the receiver as it came; the caller reads its
 * "status". Failures reach the receiver with their code unchanged.
 */
public class ContactHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<JSONObject> mReceiver;

    public ContactHook(CallbackReceiver<JSONObject> receiver, String requestSignature) {
        // A contact reply is not cached, so the signature is not kept.
        mReceiver = receiver;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // There is no status check, so a reply with a failure status still arrives here. The
        // receiver must not be null.
        mReceiver.onSuccess(result);
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
