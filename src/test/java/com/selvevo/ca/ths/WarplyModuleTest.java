/*
 * Tests the WarplyMethods module as JavaScript calls it, reached through TestHost. The
 * device-identity calls answer through callbacks that collect into answers. The sendEvent and
 * addTags tests start SdkTestServer with a registered device, run the main looper with idle and
 * await, and check what the local server received. tearDown stops that server, which also resets
 * the shared Warply instance so the next test starts it anew.
 */
package com.selvevo.ca.ths;

import static ly.warp.sdk.SdkTestServer.await;
import static ly.warp.sdk.SdkTestServer.idle;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WarplyMethods as JavaScript calls it, through the module AppPackage creates. */
@RunWith(RobolectricTestRunner.class)
public class WarplyModuleTest {
    private TestHost host;
    private WarplyModule warply;
    private SdkTestServer sdk;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new TestHost(RuntimeEnvironment.getApplication());
        warply = host.module("WarplyMethods");
    }

    @After
    public void tearDown() {
        // Only tests that start a server set sdk. Stopping it also clears the Warply context and
        // frees its locks.
        if (sdk != null) sdk.stop();
    }

    @Test
    public void getDeviceTokenAnswersTheStoredPushToken() {
        // The token is stored first, so the module answers this value.
        WarpUtils.setDeviceToken(RuntimeEnvironment.getApplication(), "tok-1");
        warply.getDeviceToken(TestHost.callback(answers));
        assertEquals(List.of("tok-1"), answers);
    }

    @Test
    public void getUniqueIdAnswersTheDevicesHashedId() {
        warply.getUniqueId(TestHost.callback(answers));
        warply.getUniqueId(TestHost.callback(answers));
        // 32 bytes in Base64 take 11 groups of 4 characters, with one padding character, which
        // gives 44; the second call must give the same id.
        assertEquals(44, ((String) answers.get(0)).length()); // Base64 of a SHA-256
        assertEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void getAdvertisementIdAnswersThisDevicesId() {
        warply.getAdvertisementId(TestHost.callback(answers));
        warply.getAdvertisementId(TestHost.callback(answers));
        // The second answer must equal the first, so the id is kept rather than made anew on each
        // call.
        assertEquals(36, ((String) answers.get(0)).length());
        assertEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void hasGooglePlayServicesIsFalseWithoutThem() {
        // The test device has no Google Play services, so the answer is false.
        warply.hasGooglePlayServices(TestHost.callback(answers));
        assertEquals(List.of(false), answers);
    }

    @Test
    public void sendEventReachesTheServerWhenUrgentAndWaitsOtherwise() throws Exception {
        // true waits until registration is done and the queue is empty, so the counts below cover
        // only these events.
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        warply.sendEvent("shop", "open", JavaOnlyMap.of("screen", "home"), false);
        // After 300 ms of looper time, the non-urgent event is still a queued row and nothing has
        // reached the server.
        idle(300);
        assertEquals(0, sdk.server.devices.analytics.size());
        assertEquals(1, sdk.queued());

        warply.sendEvent("shop", "buy", JavaOnlyMap.of("product", "p1"), true);
        // The urgent event sends the queue with it: the waiting "open" row arrives first and "buy"
        // second.
        await(() -> sdk.server.devices.analytics.size() == 2);
        JSONObject urgent = sdk.server.devices.analytics.get(1);
        assertEquals("shop", urgent.getString("page_id"));
        assertEquals("buy", urgent.getString("event_id"));
        assertEquals("p1", urgent.getJSONObject("action_metadata").getString("product"));
    }

    @Test
    public void addTagsReachesTheServerAsUserTags() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        warply.addTags(JavaOnlyArray.of("a", "b"));
        // Tags arrive as microapp data whose tags object has action add_tags.
        await(() -> sdk.server.devices.microappData.size() == 1);
        JSONObject tags = sdk.server.devices.microappData.get(0).getJSONObject("tags");
        assertEquals("add_tags", tags.getString("action"));
        assertEquals("[\"a\",\"b\"]", tags.getJSONArray("tags").toString());

        // when the server's preferences arrive (on foreground) the kept tags go again
        await(() -> sdk.queued() == 0);
        Warply.onApplicationEnterForeground();
        // The second post carries both tags again, not only new ones.
        await(() -> sdk.server.devices.microappData.size() == 2);
        assertEquals(2, sdk.server.devices.microappData.get(1).getJSONObject("tags").getJSONArray("tags").length());
    }
}
