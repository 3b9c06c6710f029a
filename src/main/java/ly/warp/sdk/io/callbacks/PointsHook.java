package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.PointsList;

/**
 * Parses a server response into a PointsList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged, so a 401 reaches WarplyManager's token
 * refresh.
 */
public class PointsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<PointsList> mReceiver;
    private final String mRequestSignature;

    public PointsHook(CallbackReceiver<PointsList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new PointsList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
