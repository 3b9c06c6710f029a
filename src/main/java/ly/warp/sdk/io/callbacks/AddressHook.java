package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.AddressList;

/**
 * Parses a server response into a AddressList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged, so a 401 reaches WarplyManager's token
 * refresh.
 */
public class AddressHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<AddressList> mReceiver;
    private final String mRequestSignature;

    public AddressHook(CallbackReceiver<AddressList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new AddressList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
