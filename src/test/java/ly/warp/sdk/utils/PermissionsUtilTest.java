/*
 * Checks that PermissionsUtil, when asked for fine location, holds its request while the app has
 * no foreground activity and starts the Dexter dialog activity once one appears. The callback
 * records each outcome as a string. A denial is fed to DexterActivity by hand, and a request made
 * after the permission is granted reports granted.
 */
package ly.warp.sdk.utils;

import static ly.warp.sdk.SdkTestServer.await;
import static ly.warp.sdk.SdkTestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.karumi.dexter.DexterActivity;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.selvevo.ca.ths.AvenueConfirmAddressActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.warp.sdk.SdkTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runtime permissions are asked once the app is in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilTest {
    private static final String[] LOCATION = {PermissionsUtil.PERMISSION_LOCATION_FINE};

    private final Application app = RuntimeEnvironment.getApplication();
    private SdkTestServer sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestServer(app, false);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void asksInTheForegroundAndReportsTheAnswer() {
        // A thread-safe list is used because the callbacks may arrive on another thread while the
        // test reads it.
        List<String> reports = new CopyOnWriteArrayList<>();
        PermissionsUtil permissions = new PermissionsUtil(app, new PermissionsUtil.PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                reports.add("granted");
            }

            @Override
            public void onError(DexterError error) {
                reports.add(error.name());
            }

            @Override
            public void onPermissionDenied(List<PermissionDeniedResponse> deniedResponses) {
                reports.add("denied " + deniedResponses.get(0).getPermissionName());
            }
        }, LOCATION);
        // True because fine location has not been granted yet.
        assertTrue(permissions.requestNeeded());

        permissions.requestPermissions();
        // Half a second of idling with no activity started shows the request was held rather than
        // dropped into the background.
        idle(500);
        assertNull("asked while in the background", shadowOf(app).peekNextStartedActivity());

        // Setting up any activity puts the app in the foreground, which releases the held request.
        Robolectric.buildActivity(AvenueConfirmAddressActivity.class).setup();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // Only created, not resumed; the result is delivered straight to the dialog, which passes
        // the denial on to the callback.
        DexterActivity dialog = Robolectric.buildActivity(DexterActivity.class, ask).create().get();
        dialog.onRequestPermissionsResult(42, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> !reports.isEmpty());
        // The denied report names the permission taken from the first denied response.
        assertEquals(List.of("denied " + LOCATION[0]), reports);

        // Once the shadow grants the permission, requestNeeded turns false and the second request
        // answers with granted as the second report.
        shadowOf(app).grantPermissions(LOCATION);
        assertFalse(permissions.requestNeeded());
        permissions.requestPermissions();
        await(() -> reports.size() == 2);
        assertEquals("granted", reports.get(1));
    }
}
