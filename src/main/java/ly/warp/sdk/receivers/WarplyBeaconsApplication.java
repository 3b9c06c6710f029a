package ly.warp.sdk.receivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

/**
 * An application that looks for beacons while the server's beacon microapp is on: an app that
 * wants beacons names it (or its subclass) as its application, and Warply enables or disables it
 * when the server preferences arrive. A beacon layout is written as in
 * "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24": "m" the bytes that must match, "i" the identifier
 * bytes, counted over an advertisement's manufacturer data. Each beacon seen is queued once for
 * the server (microapp "beacon").
 */
public class WarplyBeaconsApplication extends Application {

    /**
     * The layouts of the server's application variable BEACON_LAYOUTS.
     */
    public static final List<String> SERVER_BEACON_LAYOUTS = new ArrayList<>();

    private static WarplyBeaconsApplication sInstance;

    private final List<String> mBeaconLayouts = new ArrayList<>();
    /**
     * Ids queued since the scan started. disable clears it, so a new scan reports each beacon
     * again.
     */
    private final Set<String> mSeenBeacons = new HashSet<>();
    /**
     * Non-null exactly while a scan runs. enable and disable test it for that.
     */
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results can come without a scan record, and those are skipped.
            if (result.getScanRecord() != null)
                onAdvertisement(result.getScanRecord().getBytes(), result.getRssi());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * @return the running beacons application, or null when the app's application is another
     */
    public static WarplyBeaconsApplication getInstance() {
        return sInstance;
    }

    public static boolean isMicroAppEnabled() {
        return WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.BEACONS);
    }

    public static List<String> getBeaconLayouts() {
        // The shared server list. A scan matches only what addBeaconLayouts put into this
        // instance.
        return SERVER_BEACON_LAYOUTS;
    }

    public void addBeaconLayouts(List<String> layouts) {
        // Layouts already held are skipped, so adding the same list twice changes nothing.
        for (String layout : layouts)
            if (!mBeaconLayouts.contains(layout)) mBeaconLayouts.add(layout);
    }

    /**
     * Starts scanning, when Bluetooth is on and no scan runs yet, and on Android 12+ the scan
     * permission is granted (a scan without it throws there).
     */
    @SuppressLint("MissingPermission")
    public void enable() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A scan already running is left alone, as is a device without Bluetooth or with it off.
        if (mScanner != null || adapter == null || !adapter.isEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionsUtil.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN)) {
            WarpUtils.log("[WARP Trace] No bluetooth scan permission");
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        mScanner.startScan(mScanCallback);
    }

    @SuppressLint("MissingPermission")
    public void disable() {
        if (mScanner == null) return;
        mScanner.stopScan(mScanCallback);
        mScanner = null;
        mSeenBeacons.clear();
    }

    private void onAdvertisement(byte[] record, int rssi) {
        // An advertisement is a run of structures: length, type, data. Type 0xFF is manufacturer
        // data, over which the layouts count their bytes.
        for (int i = 0; i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
            if ((record[i + 1] & 0xFF) != 0xFF) continue;
            // The length counts the type byte, so the data runs from i + 2 for length - 1 bytes,
            // clipped at the record's end. Length 0x1A at i = 0 gives bytes 2 to 26, which is 50
            // hex digits.
            String data = hex(record, i + 2, Math.min(record.length, i + 1 + record[i]));
            for (String layout : mBeaconLayouts) {
                String id = beaconId(layout, data);
                // add fails for an id already queued, so each beacon is posted once per scan,
                // whatever its later rssi.
                if (id == null || !mSeenBeacons.add(id)) continue;
                try {
                    JSONObject beacon = new JSONObject();
                    beacon.put("id", id);
                    beacon.put("rssi", rssi);
                    Warply.postMicroappData(WarpConstants.MICROAPP_BEACON, beacon);
                } catch (JSONException e) {
                    WarpUtils.warn("[WARP Trace] Beacon was not queued", e);
                }
            }
        }
    }

    /**
     * @param data the manufacturer data in hex
     * @return the identifiers joined with ":", or null when the data does not match the layout
     */
    private static String beaconId(String layout, String data) {
        StringBuilder id = new StringBuilder();
        for (String term : layout.split(",")) {
            if (!term.startsWith("m:") && !term.startsWith("i:")) continue;
            String[] range = term.substring(2).split("=")[0].split("-");
            // Byte offsets become hex offsets: "i:4-19" takes bytes 4 to 19, which is hex
            // characters 8 up to 40 (exclusive), 16 bytes.
            int start = Integer.parseInt(range[0]) * 2;
            // The end may carry a flag letter, as in "i:4-19l".
            int end = (Integer.parseInt(range[1].replaceAll("\\D", "")) + 1) * 2;
            // Data too short for a term means this layout does not match.
            if (end > data.length()) return null;
            String bytes = data.substring(start, end);
            // Compared case-insensitively, because hex() writes lowercase and a layout may not.
            if (term.startsWith("m:") && !bytes.equalsIgnoreCase(term.substring(term.indexOf('=') + 1)))
                return null;
            // Identifiers are joined in layout order. The example layout gives three parts of 16,
            // 2 and 2 bytes.
            if (term.startsWith("i:")) id.append(id.length() > 0 ? ":" : "").append(bytes);
        }
        return id.toString();
    }

    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder hex = new StringBuilder();
        // %x takes a byte as unsigned, so -1 prints "ff". Every byte is therefore two digits, as
        // the offsets above assume.
        for (int i = from; i < to; i++) hex.append(String.format("%02x", bytes[i]));
        return hex.toString();
    }
}
