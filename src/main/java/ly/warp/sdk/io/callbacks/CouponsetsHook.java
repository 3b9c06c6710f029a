package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.CouponsetsList;

/**
 * Parses a server response into a CouponsetsList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class CouponsetsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<CouponsetsList> mReceiver;
    private final String mRequestSignature;

    public CouponsetsHook(CallbackReceiver<CouponsetsList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new CouponsetsList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
