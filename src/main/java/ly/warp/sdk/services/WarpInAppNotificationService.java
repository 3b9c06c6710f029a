/*
 * Schedules repeating alarms that broadcast to WarplyInAppNotificationReceiver, and when run as an
 * intent service shows a simple local notification built from intent extras.
 * createInAppNotificationAlarm packs uid, title, subtitle and heads_up under the public key
 * constants, and onHandleIntent reads those same extras back. The uid is the shared key: it is the
 * request code of both the alarm and the tap PendingIntent, and the notification id under a fixed
 * tag. That is why cancelInAppNotificationAlarm and checkIfAlarmIsActive can find an alarm by uid
 * alone.
 */
package ly.warp.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ly.warp.sdk.receivers.WarplyInAppNotificationReceiver;
import ly.warp.sdk.utils.WarplyProperty;

public class WarpInAppNotificationService extends WarpBaseIntentService {

    /**
     * A fixed tag, so with the uid as id, a later notification for the same uid replaces the one
     * shown.
     */
    private final String TAG_NOTIFICATION = "notification";

    public static final String KEY_UID = "uid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_HEADS_UP = "heads_up";
    public static final String KEY_BUTTON = "button";

    public WarpInAppNotificationService() {
        super();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // A missing uid reads as 0 and a missing heads_up as false.
        int uid = intent.getIntExtra(KEY_UID, 0);
        String title = intent.getStringExtra(KEY_TITLE);
        String subtitle = intent.getStringExtra(KEY_SUBTITLE);
        boolean heads_up = intent.getBooleanExtra(KEY_HEADS_UP, false);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "warply_channel");
        PackageManager pm = getPackageManager();
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(this));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Below Android 8 the priority decides heads-up display. From Android 8 the
        // high-importance channel decides instead.
        if (heads_up) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        // getLaunchIntentForPackage returns null for a package with no launcher activity; the
        // notification is then shown without it.
        Intent notificationIntent = pm.getLaunchIntentForPackage(this.getPackageName());
        if (notificationIntent != null) {
            // The launch intent carries the uid, title and subtitle to the opened activity.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // uid.
            notificationIntent.putExtra(KEY_UID, uid).putExtra(KEY_TITLE, title).putExtra(KEY_SUBTITLE, subtitle);
            builder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, uid, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, uid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(TAG_NOTIFICATION, uid, notification);

    }


    /**
     * Fires at once and then every interval milliseconds, waking the device; for example, 3600000
     * posts hourly. From Android 4.4 repeating alarms are inexact. Calling again with the same uid
     * replaces the alarm and, through FLAG_UPDATE_CURRENT, its extras.
     */
    public static void createInAppNotificationAlarm(Context context, int uid, long interval, String title, String subtitle, boolean heads_up) {
        Intent myIntent = new Intent(context, WarplyInAppNotificationReceiver.class).putExtra(WarpInAppNotificationService.KEY_UID, uid).putExtra(WarpInAppNotificationService.KEY_TITLE, title).putExtra(WarpInAppNotificationService.KEY_SUBTITLE, subtitle).putExtra(WarpInAppNotificationService.KEY_HEADS_UP, heads_up);
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }

    public static void cancelInAppNotificationAlarm(Context context, int uid) {
        // Extras are not part of PendingIntent matching, so the same component, uid and mutability
        // flag are enough to locate the scheduled alarm.
        Intent myIntent = new Intent(context, WarplyInAppNotificationReceiver.class).putExtra(WarpInAppNotificationService.KEY_UID, uid);
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT) : PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Removes the alarm, then cancels the PendingIntent itself so that checkIfAlarmIsActive no
        // longer finds one.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static boolean checkIfAlarmIsActive(Context context, int uid) {
        Intent myIntent = new Intent(context, WarplyInAppNotificationReceiver.class).putExtra(WarpInAppNotificationService.KEY_UID, uid);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this probes
        // without creating one. The mutability flag is part of the match, so it is the alarm's.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE) : PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_NO_CREATE)) != null;
    }
}
