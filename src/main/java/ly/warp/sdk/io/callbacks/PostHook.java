package ly.warp.sdk.io.callbacks;

import android.content.Context;

import java.util.ArrayList;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;

import org.json.JSONObject;

/**
 * The receiver of one queued batch post (analytics queue, push queue or push-ack queue). On
 * success the posted rows are deleted from their queue; on success and on failure the post lock
 * is released, so the queues can be sent again. A batch may be split into up to three requests
 * that share this hook, so it may be called more than once.
 */
public class PostHook implements CallbackReceiver<JSONObject> {

    private final Context mContext;
    private final ArrayList<Long> mIds;
    private final boolean mIsPush;
    private final boolean mIsPushAck;

    public PostHook(Context context, ArrayList<Long> ids) {
        this(context, ids, false, false);
    }

    public PostHook(Context context, ArrayList<Long> ids, boolean isPush) {
        this(context, ids, isPush, false);
    }

    public PostHook(Context context, ArrayList<Long> ids, boolean isPush, boolean isPushAck) {
        mContext = context;
        // The list is held as given. Its ids are the rows removed on success.
        mIds = ids;
        mIsPush = isPush;
        mIsPushAck = isPushAck;
    }

    @Override
    public void onSuccess(JSONObject result) {
        WarplyDBHelper db = WarplyDBHelper.getInstance(mContext);
        // isPush wins when both flags are set. When a split batch calls this again, the same ids
        // are already gone and nothing more is deleted.
        if (mIsPush) db.deletePushRequests(mIds);
        else if (mIsPushAck) db.deletePushAckRequests(mIds);
        else db.deleteRequests(mIds);
        // Released only after the delete, so the next batch reads the updated queue.
        Warply.releasePostLock();
    }

    @Override
    public void onFailure(int errorCode) {
        // The rows stay queued for the next batch.
        Warply.releasePostLock();
    }
}
