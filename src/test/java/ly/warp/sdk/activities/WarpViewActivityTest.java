/*
 * Drives the campaign page activity under Robolectric. The activity is started from a session id,
 * and the WarpView it places as the first child of the content view is checked for the URL and
 * header it loaded. URLs are then fed to the page's WebViewClient to see which intent each one
 * starts, or whether the app's handler takes it. The open helper is the path for every URL: it
 * asks the client to override the load, optionally waits until the test server has the matching
 * analytics event, and then takes the next started activity. setUp registers ClaimingHandler in
 * the app's meta-data before each test, and tearDown stops the server afterwards.
 */
package ly.warp.sdk.activities;

import static ly.warp.sdk.SdkTestServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.views.WarpView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The campaign page and the URLs it hands to the phone. */
@RunWith(RobolectricTestRunner.class)
public class WarpViewActivityTest {
    /** The app's handler named in the manifest meta-data: it claims the "claimed" host. */
    public static class ClaimingHandler implements WarplyUrlHandler {
        /**
         * Static, so it collects from every instance the SDK creates; it is never cleared, so the
         * single-entry assertion relies on exactly one claimed URL per run.
         */
        static final List<String> handled = new ArrayList<>();

        @Override
        public boolean canHandleUrl(String url) {
            // This is a plain substring match anywhere in the URL, so the claimed-host test URL
            // matches and the elsewhere-host one does not, which leaves that one to the page.
            return url.contains("//claimed/");
        }

        @Override
        public void handleUrl(Context context, String url) {
            // Only records the URL and starts nothing, so the test can check both which URL was
            // handed over and that no activity was started.
            handled.add(url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private SdkTestServer sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestServer(app, true);
        // Robolectric's mutable package info is edited in place, so lookups of the application
        // meta-data made later by the SDK see this handler class name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("warply_custom_action_handler", ClaimingHandler.class.getName());
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** Opens the URL from the page; answers the intent it started, after its urgent event reached the server. */
    private Intent open(WarpView page, String url, String eventCategory) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Every URL routed through this helper must be overridden, meaning the page does not load
        // it itself.
        assertTrue(client.shouldOverrideUrlLoading(page, url));
        // A null category skips the wait for URLs that send no event. Otherwise each check wakes
        // the sending task and scans a copy of the analytics list, since the server may append to
        // it meanwhile.
        if (eventCategory != null) await(() -> {
            Warply.tryWakingSendingTask();
            for (JSONObject event : new ArrayList<>(sdk.server.devices.analytics)) {
                if (event.optString("page_id").equals(eventCategory) && event.optString("event_id").equals("NB_CUSTOM_ACTION"))
                    return true;
            }
            return false;
        });
        // Pops the next started intent, or null when nothing was started, as for the claimed URL.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pageLoadsWithWebIdAndHandsUrlsToThePhone() {
        Intent intent = WarpViewActivity.createIntentFromSessionUUID(app, "5e55c0de0002", "from_notification_status");
        WarpViewActivity activity = Robolectric.buildActivity(WarpViewActivity.class, intent).setup().get();
        // The page is found as child 0 of the content view, so this breaks if the activity places
        // anything before it.
        WarpView page = (WarpView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:18765/api/session/5e55c0de0002", shadowOf(page).getLastLoadedUrl());
        assertEquals(WarpUtils.getWebId(app), shadowOf(page).getLastAdditionalHttpHeaders().get("loyalty-web-id"));
        // Guards the header check above, which would otherwise pass trivially with two empty web
        // ids.
        assertFalse(WarpUtils.getWebId(app).isEmpty());
        // Drops whatever setup started, so open only sees intents produced by the URLs.
        shadowOf(app).clearNextStartedActivities();

        assertEquals(Intent.ACTION_DIAL, open(page, "tel:2101234567", "TEL").getAction());
        // Both the double-slash and the plain sms form end up as a plain sms data URI holding only
        // the number. The body query moves to the sms_body extra and is percent-decoded, so
        // hello%20there becomes hello there.
        Intent sms = open(page, "sms://2101234567?body=hi", "SMS");
        assertEquals("sms:2101234567", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        sms = open(page, "sms:2107654321?body=hello%20there", "SMS");
        assertEquals("sms:2107654321", sms.getDataString());
        assertEquals("hello there", sms.getStringExtra("sms_body"));
        // The mailto query is split: subject goes to EXTRA_SUBJECT, the decoded body goes to
        // EXTRA_TEXT, and the data keeps only the address part.
        Intent mail = open(page, "mailto:someone@example.com?subject=Offer&body=Half%20price", "MAIL_TO");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:someone@example.com", mail.getDataString());
        assertEquals("Offer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Half price", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Store and custom-scheme URLs pass through unchanged as the intent data; only the store
        // link is expected to log an event.
        assertEquals("market://details?id=a.b", open(page, "market://details?id=a.b", "APP_DOWNLOAD").getDataString());
        assertEquals("ths://offers/1", open(page, "ths://offers/1", null).getDataString());

        // Overridden but with no activity started: the claimed URL goes to ClaimingHandler
        // instead.
        assertEquals(null, open(page, "https://claimed/offer", null));
        assertEquals(List.of("https://claimed/offer"), ClaimingHandler.handled);
        // Unclaimed web URLs are not overridden, so the WebView loads them itself.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere/offer"));

        // the location goes to the campaign pages' own server alone, and the grant is not kept
        List<Object[]> granted = new ArrayList<>();
        // Each callback records its allow and retain flags in call order, so index 0 belongs to
        // the page's own server origin and index 1 to the other one.
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:18765/", (origin, allow, retain) -> granted.add(new Object[]{allow, retain}));
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere/", (origin, allow, retain) -> granted.add(new Object[]{allow, retain}));
        assertArrayEquals(new Object[]{true, false}, granted.get(0));
        assertArrayEquals(new Object[]{false, false}, granted.get(1));
    }
}
