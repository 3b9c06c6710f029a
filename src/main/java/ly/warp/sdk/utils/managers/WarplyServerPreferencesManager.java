/*
 * Fetches the context from the server and spreads its preferences through the SDK. Feature
 * switches go into a static map that the analytics and tagging managers read through
 * isMicroAppActive. Application variables go to stored preferences, to Warply's static location
 * settings and to the beacon application's layout list. initiateMicroAppStatusesMap has to run
 * before any check, because an unfilled map makes every microapp read as inactive.
 * checkServerPreferences then overwrites only the switches the server names, and it calls the
 * listener only after everything is saved.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Keeps the server's preferences, which come with the context: the microapp switches
 * ("features") and the application variables (update prompt, location settings, beacon layouts).
 */
public class WarplyServerPreferencesManager {

    public interface ServerPreferencesReceivedListener {
        void onServerPreferencesReceived();
    }

    /**
     * Shared by every caller for the life of the process; a microapp with no entry counts as
     * inactive.
     */
    private static final Map<WarpConstants.MicroApp, Boolean> sMicroAppStatuses = new EnumMap<>(WarpConstants.MicroApp.class);

    /**
     * Every microapp is active until the server turns it off.
     */
    public static void initiateMicroAppStatusesMap() {
        for (WarpConstants.MicroApp microApp : WarpConstants.MicroApp.values())
            sMicroAppStatuses.put(microApp, true);
    }

    public static boolean isMicroAppActive(WarpConstants.MicroApp microApp) {
        // Comparing with Boolean.TRUE turns a missing entry (null) into false instead of throwing
        // while unboxing.
        return Boolean.TRUE.equals(sMicroAppStatuses.get(microApp));
    }

    /**
     * Fetches the context and keeps its preferences. It asks the server itself, because the
     * throttled context GET of Warply (getContext) mostly sends nothing.
     */
    public static void checkServerPreferences(final ServerPreferencesReceivedListener listener) {
        Context context = Warply.getWarplyContext();
        // getBaseUrl has already stripped any trailing slash, so the pieces join only with the
        // slashes that the constants and the "/" literals supply.
        String url = WarplyProperty.getBaseUrl(context) + WarpConstants.BASE_URL_MOBILE + WarplyProperty.getAppUuid(context) + "/" + WarpConstants.PATH_CONTEXT + "/";
        Warply.getWarplyInstance().requestToServerInternalNew(Request.Method.GET, url, null, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject serverContext = result.optJSONObject("context");
                // A reply without a "context" object changes nothing and the listener is not
                // called, the same as on a failure.
                if (serverContext == null) return;
                savePreferences(context, serverContext);
                if (listener != null) listener.onServerPreferencesReceived();
            }

            @Override
            public void onFailure(int errorCode) {
                // A failure only logs, so the map keeps its earlier values; right after initiation
                // that means every microapp stays active.
                WarpUtils.log("[WARP Trace] Server preferences were not received, error: " + errorCode);
            }
        }, null);
    }

    private static void savePreferences(Context context, JSONObject serverContext) {
        JSONObject features = serverContext.optJSONObject("features");
        if (features != null) {
            for (WarpConstants.MicroApp microApp : WarpConstants.MicroApp.values()) {
                // Only keys present in "features" change anything, so a microapp the server leaves
                // out keeps its current status; a present key whose value is not a boolean or
                // "true"/"false" reads as false.
                if (features.has(microApp.getJsonKey()))
                    sMicroAppStatuses.put(microApp, features.optBoolean(microApp.getJsonKey()));
            }
        }
        // These run even when "features" is missing, so the two stored flags are refreshed from
        // the current map on every reply.
        WarpUtils.setIsAPPDATAENABLED(context, isMicroAppActive(WarpConstants.MicroApp.APPLICATION_DATA));
        WarpUtils.setIsDEVICEINFOENABLED(context, isMicroAppActive(WarpConstants.MicroApp.DEVICE_INFO));

        JSONObject variables = serverContext.optJSONObject("application_variables");
        // Without application variables, the update, location and beacon settings all keep their
        // earlier values.
        if (variables == null) return;
        WarplyPreferences preferences = new WarplyPreferences(context);
        // Absent keys are saved as false and 0, so a reply that drops the update fields clears an
        // earlier update prompt.
        preferences.saveBoolean(WarpConstants.KEY_APP_VAR_UPDATE_HAS, variables.optBoolean(WarpConstants.KEY_APP_VAR_UPDATE_HAS));
        preferences.saveInt(WarpConstants.KEY_APP_VAR_UPDATE_VERSION_CODE, variables.optInt(WarpConstants.KEY_APP_VAR_UPDATE_VERSION_CODE));
        preferences.saveBoolean(WarpConstants.KEY_APP_VAR_UPDATE_FORCE, variables.optBoolean(WarpConstants.KEY_APP_VAR_UPDATE_FORCE));

        // Every setting gets a value (0 when absent), because Warply unboxes each one it reads.
        Map<WarpConstants.LocationSetting, Integer> locationSettings = new EnumMap<>(WarpConstants.LocationSetting.class);
        for (WarpConstants.LocationSetting setting : WarpConstants.LocationSetting.values())
            locationSettings.put(setting, variables.optInt(setting.getJsonKey()));
        // The map is filled completely before this one assignment and replaces the old one whole,
        // so no reader sees a half-built map.
        Warply.LOCATION_SETTINGS_MAP = locationSettings;

        // Cleared first so that layouts the server no longer lists disappear; a missing array
        // leaves the list empty.
        WarplyBeaconsApplication.SERVER_BEACON_LAYOUTS.clear();
        JSONArray layouts = variables.optJSONArray(WarpConstants.KEY_APP_VAR_BEACON_LAYOUTS);
        for (int i = 0; layouts != null && i < layouts.length(); i++)
            WarplyBeaconsApplication.SERVER_BEACON_LAYOUTS.add(layouts.optString(i));
    }
}
