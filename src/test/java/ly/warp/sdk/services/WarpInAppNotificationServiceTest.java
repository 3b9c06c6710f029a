/*
 * Walks one in-app reminder through its alarm: an alarm with id 7 is created, its PendingIntent is
 * fired by hand, the service intent the receiver starts is replayed into
 * WarpInAppNotificationService, and the posted notification is checked before the alarm is
 * cancelled.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.selvevo.ca.ths.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WarpInAppNotificationServiceTest {

    /** The alarm fires, the receiver hands it to the service, which posts it; cancelling removes the alarm. */
    @Test
    public void alarmPostsTheNotificationUntilCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The id 7 is reused below as the notification id and as the key for the active check and
        // the cancel.
        WarpInAppNotificationService.createInAppNotificationAlarm(app, 7, 60_000, "Reminder", "Your points expire", true);
        assertTrue(WarpInAppNotificationService.checkIfAlarmIsActive(app, 7));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // send() fires the alarm's intent without waiting for its time. Idling the main looper
        // then delivers it to the receiver, which starts the service.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records started services without running them, so onHandleIntent is called
        // directly with the recorded intent.
        Robolectric.buildService(WarpInAppNotificationService.class, started).create().get().onHandleIntent(started);

        // The notification is posted under the fixed tag notification with the alarm id.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("notification", 7);
        assertEquals("Reminder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your points expire", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        WarpInAppNotificationService.cancelInAppNotificationAlarm(app, 7);
        assertFalse(WarpInAppNotificationService.checkIfAlarmIsActive(app, 7));
        // Cancelling also removes the scheduled alarm from the alarm manager, not just the active
        // flag.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
