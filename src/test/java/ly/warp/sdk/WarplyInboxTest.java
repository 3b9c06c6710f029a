/*
 * Tests the offers inbox against the local server, with a device that setUp registers and tearDown
 * stops and resets. Each SDK call goes through answer, which runs the main looper until the
 * receiver is given a result or an Integer error code. offerRequests counts the offers POSTs the
 * server received, so a test can tell whether an answer came from the network or from a cache. The
 * counts checked, 3 inbox campaigns and 4 in-app ones, come from the server's campaign data.
 */
package ly.warp.sdk;

import static ly.warp.sdk.SdkTestServer.answer;
import static ly.warp.sdk.SdkTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.selvevo.ca.ths.AvenueConfirmAddressActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.InboxStats;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;
import ly.warp.sdk.views.WarpView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The offers inbox, its caches, its counts and the in-app campaign dialog. */
@RunWith(RobolectricTestRunner.class)
public class WarplyInboxTest {
    private SdkTestServer sdk;

    @Before
    public void setUp() throws Exception {
        // Registered and with its data sent, so inbox calls go out under a device the server
        // knows.
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private int offerRequests() {
        // A copy is streamed because SdkTestServer treats the server's records as shared with
        // another thread.
        return (int) new ArrayList<>(sdk.server.received).stream()
                .filter(r -> r.startsWith("POST /api/mobile/v2/") && r.endsWith("/context/")).count();
    }

    @Test
    public void inboxComesFromServerThenMemoryThenDisk() throws Exception {
        // The first call goes to the server: one context POST, three campaigns.
        CampaignList inbox = (CampaignList) answer(Warply::getInbox);
        assertEquals(3, inbox.size());
        assertEquals("5e55c0de0001", inbox.get(0).getSessionUUID());
        assertEquals(1, offerRequests());

        // The same list comes back, and the count checked below shows it needed no new request.
        assertEquals(inbox, answer(Warply::getInbox));
        // a restart of the in-memory list: the disk copy answers
        Field memory = Warply.class.getDeclaredField("mLastReceivedCampaigns");
        memory.setAccessible(true);
        memory.set(Warply.INSTANCE, null);
        CampaignList fromDisk = (CampaignList) answer(Warply::getInbox);
        // A different object read from disk, with the same three campaigns and still one request.
        assertNotSame(inbox, fromDisk);
        assertEquals(3, fromDisk.size());
        assertEquals(1, offerRequests());

        // The stats come from the cached list: 3 in total, 2 of them unread. The instance call
        // with a null second argument gives the same unread count.
        InboxStats stats = (InboxStats) answer(Warply::getInboxStats);
        assertEquals(3, stats.getTotal());
        assertEquals(2, stats.getUnread());
        assertEquals(2, answer(c -> Warply.INSTANCE.getInboxUnreadCount(c, null)));
    }

    @Test
    public void inAppCampaignOfTheCategoryIsShownInADialog() {
        CampaignList inApp = (CampaignList) answer(c -> Warply.getInboxInApp(null, c));
        assertEquals(4, inApp.size());
        // setup() creates, starts and resumes the screen, so the dialog has a live activity to
        // show on.
        Activity activity = Robolectric.buildActivity(AvenueConfirmAddressActivity.class).setup().get();

        // "shop" or "all", shown, highest sorting: not the hidden one (9) nor the "fun" one (7)
        Warply.showInAppCampaign(activity, "x:shop");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content holds a WarpView whose loaded URL is the chosen campaign's session
        // page on the local server.
        WarpView page = (WarpView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:18765/api/session/1a99c0de0001", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void offersSwitchedOffByTheServerFailWithTwo() throws Exception {
        // The SDK only learns of the switch once it fetches preferences again; the listener marks
        // when that is done.
        sdk.server.devices.settings.getJSONObject("features").put("OFFERS_ENABLED", false);
        List<Boolean> received = new ArrayList<>();
        WarplyServerPreferencesManager.checkServerPreferences(() -> received.add(true));

        await(() -> !received.isEmpty());

        // With offers off, the inbox, in-app and stats calls each fail with code 2.
        assertEquals(2, answer(Warply::getInbox));
        assertEquals(2, answer(c -> Warply.getInboxInApp(null, c)));
        assertEquals(2, answer(Warply::getInboxStats));
    }
}
