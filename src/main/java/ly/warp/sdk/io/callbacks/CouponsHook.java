package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.CouponList;

/**
 * Parses a server response into a CouponList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged, so a 401 reaches WarplyManager's token
 * refresh.
 */
public class CouponsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<CouponList> mReceiver;
    private final String mRequestSignature;

    public CouponsHook(CallbackReceiver<CouponList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new CouponList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
