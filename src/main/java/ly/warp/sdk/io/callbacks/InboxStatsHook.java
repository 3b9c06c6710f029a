package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.InboxStats;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONObject;

/**
 * Parses the "offer_status" answer into InboxStats. An answer whose status is not success is
 * passed on as that status.
 */
public class InboxStatsHook implements CallbackReceiver<JSONObject> {

    private final CallbackReceiver<InboxStats> mReceiver;

    /**
     * No signature is kept; the stats are built from the answer alone.
     */
    public InboxStatsHook(CallbackReceiver<InboxStats> receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A missing status defaults to RESULT_CODE_ERROR, so such an answer fails.
        int status = result.optInt("status", WarpConstants.RESULT_CODE_ERROR);
        if (status != WarpConstants.RESULT_CODE_SUCCESS) {
            onFailure(status);
            return;
        }
        // With a null receiver the parsed stats are dropped.
        if (mReceiver != null) mReceiver.onSuccess(new InboxStats(result));
    }

    @Override
    public void onFailure(int errorCode) {
        if (mReceiver != null) mReceiver.onFailure(errorCode);
    }
}
