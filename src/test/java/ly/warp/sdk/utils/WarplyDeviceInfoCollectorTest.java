/*
 * Tests WarplyDeviceInfoCollector against the Robolectric device. One test runs both asynchronous
 * collections, collectToJson and getRegistrationParams, into a single receiver and tells the two
 * results apart by whether screen_resolution is present. The other installs two launchable
 * packages and compares getInstalledPackages with and without its flag.
 */
package ly.warp.sdk.utils;

import static ly.warp.sdk.SdkTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WarplyDeviceInfoCollectorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void collectsDeviceInfoAndRegistrationParams() {
        // The token is stored first so that the device info carries it as registration_gcm.
        WarpUtils.setDeviceToken(app, "tok-1");
        WarplyDeviceInfoCollector collector = new WarplyDeviceInfoCollector(app);
        // A thread-safe list is used because the results may be delivered from worker threads.
        List<JSONObject> results = new CopyOnWriteArrayList<>();
        SimpleCallbackReceiver<JSONObject> receiver = new SimpleCallbackReceiver<JSONObject>() {
            @Override
            public void onResult(JSONObject result, int errorCode) {
                results.add(result);
            }
        };
        collector.collectToJson(receiver);
        collector.getRegistrationParams(receiver);
        // Both results must arrive, but their order is not fixed.
        await(() -> results.size() == 2);

        // Whichever result has screen_resolution is the device info; the other is the registration
        // params.
        JSONObject info = results.get(0).has("screen_resolution") ? results.get(0) : results.get(1);
        JSONObject params = info == results.get(0) ? results.get(1) : results.get(0);
        // The resolution is width, the letter x, then height; for example, a 320 by 470 display
        // gives 320x470.
        assertEquals(collector.getDisplayWidth() + "x" + collector.getDisplayHeight(), info.optString("screen_resolution"));
        assertTrue(collector.getDisplayWidth() > 0 && collector.getDisplayHeight() > 0);
        assertEquals("tok-1", info.optString("registration_gcm"));
        assertEquals(collector.getAdvertisementId(), info.optString("advertising_id"));
        // optString turns a boolean true into the string true, so this passes whether the field is
        // stored as a boolean or as text.
        assertEquals("true", info.optString("development"));
        // The unique device id and the vendor appear in both objects.
        for (JSONObject json : results) {
            assertEquals(collector.getUniqueDeviceId(), json.optString("unique_device_id"));
            assertEquals("huawei", json.optString("vendor"));
        }
        // The same advertising id is named advertising_id in the device info but
        // advertising_identifier in the registration params.
        assertEquals(collector.getAdvertisementId(), params.optString("advertising_identifier"));
    }

    @Test
    public void installedPackagesLeaveOutSystemAppsUnlessAllAreAsked() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Both packages get the same version and launcher filter, so the two differ only by
        // package name.
        for (String name : new String[]{"com.example.shop", "com.android.music"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionName = "2.0";
            packages.installPackage(info);
            ComponentName launcher = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(launcher);
            // An anonymous IntentFilter subclass adds the LAUNCHER category next to ACTION_MAIN,
            // which makes each activity launchable.
            packages.addIntentFilterForActivity(launcher, new IntentFilter(Intent.ACTION_MAIN) {{
                addCategory(Intent.CATEGORY_LAUNCHER);
            }});
        }
        WarplyDeviceInfoCollector collector = new WarplyDeviceInfoCollector(app);
        String some = collector.getInstalledPackages(false).toString();
        String all = collector.getInstalledPackages(true).toString();
        assertTrue(some.contains("com.example.shop"));
        assertFalse(some.contains("com.android.music"));
        assertTrue(all.contains("com.android.music"));
    }
}
