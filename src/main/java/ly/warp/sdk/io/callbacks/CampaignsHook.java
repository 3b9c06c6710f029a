package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONObject;

/**
 * Parses an "offers" answer into a CampaignList that keeps the request signature. An answer
 * whose status is not success is passed on as that status.
 */
public class CampaignsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<CampaignList> mReceiver;
    private final String mRequestSignature;

    public CampaignsHook(CallbackReceiver<CampaignList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A missing status counts as RESULT_CODE_ERROR, so an answer without one fails.
        int status = result.optInt("status", WarpConstants.RESULT_CODE_ERROR);
        if (status != WarpConstants.RESULT_CODE_SUCCESS) {
            // Routed through onFailure, so the null check on the receiver applies here too.
            onFailure(status);
            return;
        }
        // With a null receiver the parsed list is dropped.
        if (mReceiver != null) mReceiver.onSuccess(new CampaignList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        if (mReceiver != null) mReceiver.onFailure(errorCode);
    }
}
