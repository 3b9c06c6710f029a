package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;

/**
 * Scheduled by HMSBaseMessagingService once a push arrives: when it runs (network connected) it
 * sends the queued push and push-ack events to the server.
 */
public class PushEventsWorkerService extends Worker {

    public PushEventsWorkerService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The SDK is already initialized: the application starts it in every process.
        Warply.tryWakingSendingPushTask(true);
        Warply.tryWakingSendingPushAckTask(true);
        return Result.success();
    }
}
