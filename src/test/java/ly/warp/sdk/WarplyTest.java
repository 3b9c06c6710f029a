package ly.warp.sdk;

import static ly.warp.sdk.SdkTestServer.await;
import static ly.warp.sdk.SdkTestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import loyaltyserver.LoyaltyServer;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarplyTest {
    private SdkTestServer sdk;

    @After
    public void tearDown() {
        // sdk stays null only if its constructor threw, and the constructor stops the server
        // itself in that case.
        if (sdk != null) sdk.stop();
    }

    /** Keeps each result or error code it is called with. */
    private static <T> CallbackReceiver<T> into(List<Object> results) {
        // Successes and int error codes go into one list, so one assertion can check the order of
        // mixed outcomes.
        return new CallbackReceiver<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onFailure(int errorCode) {
                results.add(errorCode);
            }
        };
    }

    /**
     * Matches by prefix of the recorded request line, so "GET /api/mobile/v2/" counts every GET
     * under that path. It counts over a copy of the records.
     */
    private int requests(String request) {
        int count = 0;
        for (String received : new ArrayList<>(sdk.server.received)) {
            if (received.startsWith(request)) count++;
        }
        return count;
    }

    /**
     * Counts the info posts that carry the key, one per post, for example one for each
     * application_data sent.
     */
    private int received(String info) {
        int count = 0;
        for (JSONObject item : new ArrayList<>(sdk.server.devices.info)) {
            if (item.has(info)) count++;
        }
        return count;
    }

    /**
     * Events differ only in event_id, so the server's order of rows can be checked.
     */
    private static JSONObject event(int i) throws Exception {
        return new JSONObject().put("page_id", "test").put("event_id", "e" + i);
    }

    @Test
    public void startRegistersTheDeviceAndSendsItsData() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        // The web id stored on the device is the one the server recorded for its only device.
        String webId = WarpUtils.getWebId(sdk.app);
        assertEquals(sdk.server.devices.devices.values().iterator().next().webId, webId);
        JSONObject deviceInfo = null;
        for (JSONObject info : sdk.server.devices.info) {
            if (info.has("device_info")) deviceInfo = info;
        }
        assertEquals(webId, deviceInfo.getString("web_id"));
        assertEquals("huawei", deviceInfo.getJSONObject("device_info").getString("vendor"));
        assertEquals("1.0", deviceInfo.getJSONObject("device_info").getString("app_version"));
        // the app's start is an analytics event that waits in the queue
        Warply.onApplicationStarted();
        // The constructor waited for an empty queue, so this start event is the single row.
        assertEquals(1, sdk.queued());

        // a new web id: the registration listener hears it unregistered, then registered again, and
        // the registration clears what was last sent, so the application data goes again
        int appData = received("application_data");
        List<Object> heard = new ArrayList<>();
        Warply.setRegistrationListener(into(heard));
        // Forgetting the device lets the new registration POST succeed. The next test shows that a
        // known device is refused with 3.
        sdk.server.devices.devices.clear();
        Warply.resetWarplyWebId();
        await(() -> heard.size() == 2);
        assertEquals(WarpConstants.ServiceRegistrationCallback.UNREGISTERED_WARPLY, heard.get(0));
        assertEquals(WarpConstants.ServiceRegistrationCallback.REGISTERED_WARPLY, heard.get(1));
        // The reset produced a new web id.
        assertFalse(webId.equals(WarpUtils.getWebId(sdk.app)));
        await(() -> received("application_data") == appData + 1);
    }

    @Test
    public void registrationRetriesWithAGetOnErrorThreeAndFreesTheLock() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        String webId = WarpUtils.getWebId(sdk.app);
        // The request line of the registration GET, built from the app's uuid.
        String registrationGet = "GET /api/mobile/v2/" + WarplyProperty.getAppUuid(sdk.app) + "/register/";
        int gets = requests(registrationGet);
        List<Object> heard = new ArrayList<>();
        Warply.setRegistrationListener(into(heard));
        // the server knows this device already: the POST is refused with 3, the GET gives its registration
        Warply.resetWarplyWebId();
        // Three notices: unregistered, the POST's 3, then registered through the GET.
        await(() -> heard.size() == 3);
        assertEquals(3, heard.get(1));
        assertEquals(WarpConstants.ServiceRegistrationCallback.REGISTERED_WARPLY, heard.get(2));
        // The GET gives back the device's existing registration, so the web id is unchanged, and
        // one more GET was made.
        assertEquals(webId, WarpUtils.getWebId(sdk.app));
        assertEquals(gets + 1, requests(registrationGet));

        // a server that answers 3 to the GET too gets one GET
        sdk.server.stop();
        List<String> refused = new ArrayList<>();
        // Bound to the stopped server's port so the SDK reaches it with no change. Every request
        // gets 409 with status 3.
        HttpServer answersThree = HttpServer.create(new InetSocketAddress("localhost", LoyaltyServer.PORT), 0);
        answersThree.createContext("/", exchange -> {
            // the data posts that the first registration set off may still arrive here
            if (exchange.getRequestURI().getPath().endsWith("/register/")) refused.add(exchange.getRequestMethod());
            byte[] body = "{\"status\":3}".getBytes();
            exchange.sendResponseHeaders(409, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answersThree.start();
        try {
            Warply.resetWarplyWebId();
            // Three notices from before, then unregistered, a 3 for the POST and a 3 for the GET
            // at positions 4 and 5.
            await(() -> heard.size() == 6);
            // Extra looper time gives any further retry a chance to show; there must still be only
            // one GET.
            idle(300);
            assertEquals(List.of("POST", "GET"), refused);
            assertEquals(List.of(3, 3), heard.subList(4, 6));
        } finally {
            answersThree.stop(0);
        }

        // a failed registration, by 3 or another error, frees the lock: the next one goes out
        Warply.resetWarplyWebId();
        await(() -> heard.size() == 8);
        assertEquals(WarpConstants.RESULT_CODE_NO_INTERNET, heard.get(7));
        LoyaltyServer restarted = LoyaltyServer.start();
        try {
            // A registration against a fresh server succeeds, so the failures left the lock free.
            Warply.registerWarply();
            await(() -> WarpUtils.isRegisteredWarply(sdk.app));
            assertEquals(1, restarted.devices.devices.size());
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void callsBeforeRegistrationFailWithMinusFour() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        // An empty web id makes each call fail at once with -4, before any request; no waiting is
        // needed.
        WarpUtils.setWebId(sdk.app, "");
        List<Object> results = new ArrayList<>();
        Warply.getContext(into(results));
        Warply.getMicroappData("tags", into(results));
        Warply.postReceiveMicroappData("offers", new JSONObject(), into(results));
        assertEquals(List.of(-4, -4, -4), results);
    }

    @Test
    public void queueIsSentAtTenRowsOrWhenForcedAndSentRowsAreDeleted() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        List<JSONObject> analytics = sdk.server.devices.analytics;
        // Nine rows stay below the ten-row threshold, so they remain queued.
        for (int i = 1; i <= 9; i++) Warply.postMicroappData("inapp_analytics", event(i));
        idle(300);
        assertEquals(0, analytics.size());
        assertEquals(9, sdk.queued());

        Warply.postMicroappData("inapp_analytics", event(10));
        // The tenth row sends all ten, oldest first, and deletes them from the queue.
        await(() -> analytics.size() == 10 && sdk.queued() == 0);
        assertEquals("e1", analytics.get(0).getString("event_id"));

        // the lock was released after the success: a forced row goes out at once
        Warply.postMicroappData("inapp_analytics", event(11), true);
        await(() -> analytics.size() == 11 && sdk.queued() == 0);

        // after a failure the rows stay queued and the lock is released again
        sdk.server.stop();
        // A forced send with the server down fails; after 500 ms the row is still queued.
        Warply.postMicroappData("inapp_analytics", event(12), true);
        idle(500);
        assertEquals(1, sdk.queued());
        LoyaltyServer restarted = LoyaltyServer.start();
        try {
            // The restarted server gets the device records so it accepts this device's posts.
            restarted.devices.devices.putAll(sdk.server.devices.devices);
            Warply.postMicroappData("inapp_analytics", event(13));
            // Rows 12 and 13 arrive together, which shows the lock was released after the failure.
            await(() -> restarted.devices.analytics.size() == 2 && sdk.queued() == 0);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void pushQueuesAreSentAtTenRowsOrWhenWokenAndOnlyTheirRowsAreDeleted() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        WarplyDBHelper db = WarplyDBHelper.getInstance(sdk.app);
        List<JSONObject> analytics = sdk.server.devices.analytics;
        // a wake of the empty push queue posts nothing and leaves the post lock free
        Warply.tryWakingSendingPushTask(true);
        // An ordinary row goes to the main queue; it is still there at the end, since push sends
        // delete only push rows.
        Warply.postMicroappData("inapp_analytics", event(0));
        // a forced push row does not wake its queue: only ten rows or a wake call do
        for (int i = 1; i <= 9; i++) Warply.postMicroappPush("inapp_analytics", event(i), true);
        idle(300);
        assertEquals(0, analytics.size());
        // The tenth push row sends all ten even though it is not forced.
        Warply.postMicroappPush("inapp_analytics", event(10), false);
        await(() -> analytics.size() == 10 && db.getPushRequestsInQueueCount() == 0);

        // A push-ack row waits in its own queue until that queue is woken.
        Warply.postMicroappPushAck("inapp_analytics", event(11), false);
        idle(300);
        assertEquals(10, analytics.size());
        Warply.tryWakingSendingPushAckTask(true);
        await(() -> analytics.size() == 11 && db.getPushAckRequestsInQueueCount() == 0);
        // The row from the main queue is still the one left queued.
        assertEquals(1, sdk.queued());
    }

    @Test
    public void contextIsFetchedAtMostOnceAnHourAndMicroappDataIsPosted() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        // A last-fetch time of 0 lies far more than an hour back, so this getContext goes to the
        // server.
        WarpUtils.setCurrentTimeMillis(sdk.app, 0);
        List<Object> results = new ArrayList<>();
        Warply.getContext(into(results));
        await(() -> results.size() == 1);
        JSONObject context = ((JSONObject) results.get(0)).getJSONObject("context");
        assertTrue(context.getJSONObject("features").getBoolean("OFFERS_ENABLED"));

        // within the hour nothing is sent and the caller hears so
        int contextGets = requests("GET /api/mobile/v2/");
        // Within the hour no GET is made, and the caller gets RESULT_CODE_UNKNOWN.
        Warply.getMicroappData("tags", into(results));
        idle(300);
        assertEquals(contextGets, requests("GET /api/mobile/v2/"));
        assertEquals(List.of(results.get(0), WarpConstants.RESULT_CODE_UNKNOWN), results);

        // microapp data posted directly, then read back through its path once the hour has passed
        Warply.postReceiveMicroappData("user_data", new JSONObject().put("color", "blue"), into(results));
        await(() -> results.size() == 3);
        // 3600001 ms is one hour (3600000 ms) plus one, so the next read is allowed to fetch.
        WarpUtils.setCurrentTimeMillis(sdk.app, System.currentTimeMillis() - 3600001);
        Warply.getMicroappData("user_data", into(results));
        await(() -> results.size() == 4);
        // The read context's user_data array holds the object posted above.
        JSONObject userData = ((JSONObject) results.get(3)).getJSONObject("context").getJSONArray("user_data").getJSONObject(0);
        assertEquals("blue", userData.getString("color"));
    }
}
