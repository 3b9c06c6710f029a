package ly.warp.sdk.utils.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Follows the device's location with the mode the server sets for the foreground or the
 * background, and queues each new location for the server (microapp "geofencing", action
 * "tracking").
 */
public class WarplyLocationManager {

    /**
     * One shared listener serves every call. This lets removeUpdates cancel whatever an earlier
     * call registered.
     */
    private static final LocationListener sLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                JSONObject json = new JSONObject();
                json.put("action", WarpConstants.MICROAPP_GEOFENCING_ACTION);
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                // Each location becomes one queued geofencing entry with latitude and longitude as
                // doubles.
                Warply.postMicroappData(WarpConstants.MICROAPP_GEOFENCING, json);
            } catch (JSONException e) {
                WarpUtils.warn("[WARP Trace] Location was not queued", e);
            }
        }
    };

    /**
     * @param mode        "off", or the provider to follow: "passive", "network" or "gps"
     *                    (WarpConstants.LocationModes)
     * @param minTime     the least time between updates, in milliseconds
     * @param minDistance the least distance between updates, in meters
     */
    @SuppressLint("MissingPermission")
    public static void regulateLocationWithNewSettings(Context context, String mode, long minTime, float minDistance) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Earlier updates are always removed first. A change of mode, even to "off" or to one
        // without permission, never leaves the previous provider running.
        locationManager.removeUpdates(sLocationListener);
        // mode must be non-null; mode.equals would throw on null.
        if (mode.equals(WarpConstants.LocationModes.OFF.getJsonKey())) return;

        boolean fine = PermissionsUtil.hasPermission(context, PermissionsUtil.PERMISSION_LOCATION_FINE);
        // gps needs the fine location permission, the other providers either one.
        if (!fine && (mode.equals(WarpConstants.LocationModes.GPS.getJsonKey())
                || !PermissionsUtil.hasPermission(context, PermissionsUtil.PERMISSION_LOCATION_COARSE))) {
            WarpUtils.log("[WARP Trace] No location permission for mode " + mode);
            return;
        }
        // The modes are the providers' names.
        locationManager.requestLocationUpdates(mode, minTime, minDistance, sLocationListener, Looper.getMainLooper());
    }
}
