package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.services.WarpInAppNotificationService;

/**
 * Receives the alarms of WarpInAppNotificationService.createInAppNotificationAlarm and hands their
 * extras (uid, title, subtitle, heads_up) to the service, which posts the notification.
 */
public class WarplyInAppNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies every extra of the alarm, so the service reads uid, title, subtitle and heads_up
        // under the same keys.
        context.startService(new Intent(context, WarpInAppNotificationService.class).putExtras(intent));
    }
}
