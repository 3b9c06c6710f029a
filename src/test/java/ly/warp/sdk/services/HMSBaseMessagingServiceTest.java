/*
 * Exercises the push-message service for the HMS push library, with the test server and a
 * WorkManager whose executor runs work synchronously. A token delivered through onNewToken must
 * reach both the server's device info and the JavaScript module's getDeviceToken. A data message
 * with loyalty-action 0 posts a notification tagged with its session_uuid that opens
 * WarpViewActivity. Its receipt stays in the database queue until the PushEventsWorkerService work
 * is released through the TestDriver. Messages with another loyalty-action, or delivered through
 * WarpIntentService, post notifications that open MainActivity, and a message without
 * loyalty-action reaching this service posts none.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.huawei.hms.push.RemoteMessage;
import com.selvevo.ca.ths.MainActivity;
import com.selvevo.ca.ths.TestHost;
import com.selvevo.ca.ths.WarplyModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

@RunWith(RobolectricTestRunner.class)
public class HMSBaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private SdkTestServer sdk;
    private HMSBaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestServer(app, true);
        // This must run before the service is built so that any work it enqueues lands in the test
        // WorkManager, where queued work runs on the calling thread once its delay and constraints
        // are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // create() runs the service's onCreate without any system binding.
        service = Robolectric.buildService(HMSBaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** The push host delivers a message with this data (key, value, ...). */
    private void receive(String... data) {
        Map<String, String> map = new HashMap<>();
        // Expects an even number of arguments: keys sit at even positions and each value follows
        // its key.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // Builds the message the way the push library would and hands it straight to
        // onMessageReceived, bypassing system delivery.
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(map).build());
    }

    private boolean serverHasReceipt(String sessionUUID) {
        // Locks on the server object because its threads append to the analytics list. Only an
        // NB_PUSH_RECEIVED event whose action_metadata carries the given session_uuid counts.
        synchronized (sdk.server) {
            for (JSONObject event : sdk.server.devices.analytics) {
                if (event.optString("event_id").equals("NB_PUSH_RECEIVED")
                        && event.optJSONObject("action_metadata").optString("session_uuid").equals(sessionUUID)) return true;
            }
        }
        return false;
    }

    /** The token reaches the server and JavaScript; a campaign push opens its page and its receipt is uploaded by the scheduled work. */
    @Test
    public void campaignPushIsShownAndItsReceiptUploaded() throws Exception {
        // the device registered with no token; one given later goes out with the next device info
        assertEquals(WarpConstants.ServiceRegistrationCallback.REGISTERED_GCM, SdkTestServer.answer(listener -> {
            // The registration listener is installed before the token is delivered, and answer
            // returns the status that reaches it.
            Warply.setRegistrationListener(listener);
            service.onNewToken("tok-1", null);
        }));
        // The device info is resent asynchronously, so the test waits until the server's copy
        // contains the new token under registration_gcm.
        SdkTestServer.await(() -> {
            synchronized (sdk.server) {
                return sdk.server.devices.info.toString().contains("\"registration_gcm\":\"tok-1\"");
            }
        });
        // TestHost.callback stores the values passed back to JavaScript in this list, so index 0
        // holds the token.
        List<Object> token = new ArrayList<>();
        ((WarplyModule) new TestHost(app).module("WarplyMethods")).getDeviceToken(TestHost.callback(token));
        assertEquals("tok-1", token.get(0));

        // A big_text style makes the big_text value the expanded body, while alert and subtitle
        // become the title and text.
        receive("loyalty-action", "0", "session_uuid", "s-1", "alert", "Sale", "subtitle", "Today only",
                "style", "big_text", "big_text", "All shoes half price");
        // The notification is looked up by tag and id: the tag is the session_uuid and the id is
        // 0.
        Notification n = shadowOf(notifications).getNotification("s-1", 0);
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today only", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("All shoes half price", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The tap target is the campaign page, carrying the session_uuid so that it can load that
        // page.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WarpViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("s-1", tap.getStringExtra("session_uuid"));

        // the receipt waits in its queue for the scheduled work
        SdkTestServer.idle(200);
        // Still absent after 200 ms of idling, which shows that the receipt is not uploaded
        // directly but waits for the scheduled work.
        assertFalse(serverHasReceipt("s-1"));
        // Work is tagged with the worker's class name, and only the first matching entry is
        // released.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(PushEventsWorkerService.class.getName()).get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Both the initial delay and the constraints must be marked met before the synchronous
        // executor runs the work.
        driver.setInitialDelayMet(work.getId());
        driver.setAllConstraintsMet(work.getId());
        // The upload counts as done only when the server has the receipt and the queue is empty
        // again.
        SdkTestServer.await(() -> serverHasReceipt("s-1") && WarplyDBHelper.getInstance(app).getPushRequestsInQueueCount() == 0);

        // a later push's work finds the queue empty and leaves the post lock free
        TestWorkerBuilder.from(app, PushEventsWorkerService.class, Runnable::run).build().doWork();
        // An urgent event logged after the empty run is the probe; if that run had left the lock
        // held, this event would never arrive and the wait would not end.
        WarplyAnalyticsManager.logUrgentEvent("shop", "open", null);
        SdkTestServer.await(() -> {
            synchronized (sdk.server) {
                return sdk.server.devices.analytics.toString().contains("\"event_id\":\"open\"");
            }
        });
    }

    /** Other actions open the app (also through WarpIntentService); pushes without loyalty-action are not ours. */
    @Test
    public void otherPushesPostTheDefaultNotificationOrNothing() {
        // No loyalty-action key, so nothing is posted.
        receive("alert", "Not ours");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // For inbox_style the lines arrive as a JSON array string inside the data map.
        receive("loyalty-action", "1", "alert", "Points", "subtitle", "You earned 10",
                "style", "inbox_style", "inbox_lines", "[\"Coffee +5\",\"Lunch +5\"]");
        Bundle extras = new Bundle();
        extras.putString("alert", "Welcome");
        // The intent-service path posts the default notification even without loyalty-action,
        // which makes the second of the two notifications counted below.
        new WarpIntentService().onPushReceived(app, 0, extras);
        // a push without a payload has none
        assertNull(service.getPayload(extras));
        // Both services return null here because the extras hold only an alert.
        assertNull(new WarpIntentService().getPayload(extras));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly two: the Points push and the Welcome one from the intent service.
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // The order of posted notifications is not relied on; the Points notification is picked by
        // its title.
        Notification points = posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Points") ? posted.get(0) : posted.get(1);
        assertEquals("You earned 10", points.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The inbox lines keep the order of the JSON array.
        CharSequence[] lines = points.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new String[]{"Coffee +5", "Lunch +5"}, new String[]{lines[0].toString(), lines[1].toString()});
    }
}
