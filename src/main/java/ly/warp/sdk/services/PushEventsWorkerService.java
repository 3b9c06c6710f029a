package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;

/**
 * Scheduled by HMSBaseMessagingService once a push arrives: when it runs (network connected) it
 * sends the queued push events to the server, or the push-ack events when no push event waits.
 */
public class PushEventsWorkerService extends Worker {

    public PushEventsWorkerService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The SDK is already initialized: the application starts it in every process. Only a queue
        // with rows is woken, and one post runs at a time.
        WarplyDBHelper db = WarplyDBHelper.getInstance(getApplicationContext());
        // Push events go first. When both queues hold rows, the acks wait for a later run.
        if (db.getPushRequestsInQueueCount() > 0) {
            Warply.tryWakingSendingPushTask(true);
        } else if (db.getPushAckRequestsInQueueCount() > 0) {
            Warply.tryWakingSendingPushAckTask(true);
        }
        // Success even when nothing waited, so WorkManager does not retry this work.
        return Result.success();
    }
}
