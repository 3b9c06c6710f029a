/*
 * Tests how the settings the server returns for a device steer the SDK: the app-update prompt, the
 * location requests made in foreground and background, and BLE beacon scanning. The tests edit the
 * server's settings JSON in place through features and variables. preferencesArrive then triggers
 * a new fetch and waits for it by watching Warply.LOCATION_SETTINGS_MAP go from null to set.
 * Robolectric shadows supply location, Bluetooth and dialogs, and each test reads back from them
 * what the SDK asked for.
 */
package ly.warp.sdk.utils.managers;

import static ly.warp.sdk.SdkTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.selvevo.ca.ths.AvenueConfirmAddressActivity;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** What the server's preferences drive: the update prompt, location and beacons. */
@RunWith(RobolectricTestRunner.class)
public class WarplyServerPreferencesManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkTestServer sdk;
    private JSONObject features;
    private JSONObject variables;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestServer(app, true);
        // getJSONObject returns the nested objects themselves, so the puts in the tests edit the
        // settings that the server holds.
        features = sdk.server.devices.settings.getJSONObject("features");
        variables = sdk.server.devices.settings.getJSONObject("application_variables");
        // The map is static and outlives a test, so it is cleared to stop a value from an earlier
        // test from counting as arrival.
        Warply.LOCATION_SETTINGS_MAP = null;
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** Waits until the preferences that the foreground (or this call) asked for have arrived. */
    private static void preferencesArrive(Runnable foreground) {
        // Clearing the map before running the trigger means the wait below only ends on the fetch
        // that this call started.
        Warply.LOCATION_SETTINGS_MAP = null;
        foreground.run();
        await(() -> Warply.LOCATION_SETTINGS_MAP != null);
    }

    @Test
    public void updatePromptShowsOnlyForANewerVersion() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        // Collects each answer in order, so the list shows both how many answers came and what
        // each one said.
        SimpleCallbackReceiver<Boolean> receiver = new SimpleCallbackReceiver<Boolean>() {
            @Override
            public void onResult(Boolean result, int errorCode) {
                answers.add(result);
            }
        };
        ActivityController<AvenueConfirmAddressActivity> controller = Robolectric.buildActivity(AvenueConfirmAddressActivity.class);
        // setup takes the activity through create to resume; preferencesArrive then waits until
        // the fetch this foreground starts has come back.
        preferencesArrive(controller::setup);
        Activity activity = controller.get();
        Warply.checkForAppUpdate(activity, receiver);
        // With the default variables, no update is offered: the receiver gets false right away and
        // no dialog opens.
        assertEquals(List.of(false), answers);
        assertNull(ShadowDialog.getLatestDialog());

        // Version 99 counts as newer than the app's own, and the forced flag takes away the option
        // to decline.
        variables.put("ANDROID_HAS_UPDATE", true).put("ANDROID_NEW_VERSION", 99).put("ANDROID_FORCE_UPDATE", true);
        preferencesArrive(Warply::onApplicationEnterForeground);
        Warply.checkForAppUpdate(activity, receiver);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The forced prompt hides its negative button.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click delivers true asynchronously, hence the wait for the second answer.
        await(() -> answers.size() == 2);
        assertEquals(List.of(false, true), answers);
        // Accepting starts a market intent for the app's package.
        assertEquals("market://details?id=com.selvevo.ca.ths", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationFollowsTheSettingsOfForegroundAndBackground() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        ActivityController<AvenueConfirmAddressActivity> controller = Robolectric.buildActivity(AvenueConfirmAddressActivity.class);
        preferencesArrive(controller::setup);

        // Pausing and stopping sends the app to the background: the network-provider request goes
        // away and a passive one replaces it.
        controller.pause().stop();
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        LocationRequest background = locations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0);
        // a passive request takes what others get, at most this often
        assertEquals(300 * 1000, background.getMinUpdateIntervalMillis());
        assertEquals(200f, background.getMinUpdateDistanceMeters(), 0);

        controller.start();
        assertTrue(locations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());
        LocationRequest foreground = locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
        // Back in the foreground, the passive request is dropped and a network request comes back,
        // with a 60 s interval and 50 m distance.
        assertEquals(60 * 1000, foreground.getIntervalMillis());
        assertEquals(50f, foreground.getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void beaconsFollowTheSwitchWithTheServersLayouts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The beacon switch and a layout are set on the server, and both are picked up by the next
        // fetch.
        features.put("BEACON_ENABLED", true);
        variables.put("BEACON_LAYOUTS", new JSONArray().put("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        preferencesArrive(Warply::onApplicationEnterForeground);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // With the switch on, the permission granted and the adapter enabled, exactly one scan
        // callback is registered.
        assertEquals(1, scanner.getScanCallbacks().size());

        // an iBeacon advertisement: flags, then manufacturer data 4c00 0215 uuid major minor power
        byte[] advertisement = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        // Only the header is written; the remaining bytes keep Java's default of zero.
        System.arraycopy(head, 0, advertisement, 0, head.length);
        // The count is read before the sighting, so the assertion below sees only what the
        // sighting added.
        long queued = sdk.queued();
        // The scan result is handed straight to the registered callback, the same way the scanner
        // would deliver it.
        scanner.getScanCallbacks().iterator().next().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0));
        // The one sighting adds exactly one queued entry.
        assertEquals(queued + 1, sdk.queued());

        features.put("BEACON_ENABLED", false);
        preferencesArrive(Warply::onApplicationEnterForeground);
        // Turning the switch off and fetching again stops the scan, leaving no callback
        // registered.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
