package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.NewCampaignList;

/**
 * Parses a server response into a NewCampaignList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class NewCampaignsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<NewCampaignList> mReceiver;
    private final String mRequestSignature;

    public NewCampaignsHook(CallbackReceiver<NewCampaignList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new NewCampaignList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
