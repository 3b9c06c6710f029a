/*
 * Keeps the SDK's stored values in one private SharedPreferences file and gates every log helper
 * on WarpConstants.DEBUG. All reads and writes pass through getPreferences and the small typed
 * helpers under it. Getters supply defaults for missing keys: an empty string for the web id,
 * application uuid and device token, null for the sender id, zero for the saved time, false for
 * the two saved flags and true for the two server switches. JSON values are stored as their text
 * and parsed back by toJson.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging (only in debug mode) and the SDK's stored values.
 */
public class WarpUtils {

    private static final String TAG = "WarplySDK";
    /**
     * All keys below live in this one private file, read through getPreferences with whatever
     * context the caller passes.
     */
    private static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";

    private static final String PREFERENCES_KEY_WEB_ID = "web_id";
    private static final String PREFERENCES_KEY_API_KEY = "api_key";
    private static final String PREFERENCES_KEY_LAST_APPLICATION_UUID = "last_application_uuid";
    private static final String PREFERENCES_KEY_LAST_GCM_SENDER_ID = "last_gcm_sender_id";
    private static final String PREFERENCES_KEY_DEVICE_TOKEN = "device_token";
    private static final String PREFERENCES_KEY_GCM_ENABLED = "gcm_enabled";
    private static final String PREFERENCES_KEY_CURRENT_TIME_MILLIS = "context_request_time";
    private static final String PREFERENCES_KEY_DEVICE_INFO = "device_info";
    private static final String PREFERENCES_KEY_DEVICE_INFO_SAVED = "device_info_saved";
    private static final String PREFERENCES_KEY_APP_DATA = "application_data";
    private static final String PREFERENCES_KEY_APP_DATA_SAVED = "application_data_saved";
    private static final String PREFERENCES_KEY_APP_DATA_ENABLED = "application_data_enabled";
    private static final String PREFERENCES_KEY_DEVICE_INFO_ENABLED = "device_info_enabled";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        // apply returns at once and writes to disk in the background; the in-memory copy changes
        // first, so a read right after sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    // --- logging ---

    public static void log(String message) {
        // Each helper checks DEBUG itself, so release builds print nothing, though callers still
        // build the message string.
        if (WarpConstants.DEBUG) Log.i(TAG, message);
    }

    public static void log(String message, Throwable t) {
        if (WarpConstants.DEBUG) Log.i(TAG, message, t);
    }

    public static void verbose(String message) {
        if (WarpConstants.DEBUG) Log.v(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        if (WarpConstants.DEBUG) Log.w(TAG, message, t);
    }

    // --- registration ---

    public static String getWebId(Context context) {
        return getString(context, PREFERENCES_KEY_WEB_ID, "");
    }

    public static void setWebId(Context context, String webId) {
        putString(context, PREFERENCES_KEY_WEB_ID, webId);
    }

    /**
     * The device is registered once it holds a web id.
     */
    public static boolean isRegisteredWarply(Context context) {
        // Rests on getWebId's empty default: no stored id reads as unregistered. Passing null to
        // setWebId removes the key, which reads back the same way.
        return !getWebId(context).isEmpty();
    }

    public static void setApiKey(Context context, String apiKey) {
        putString(context, PREFERENCES_KEY_API_KEY, apiKey);
    }

    public static String getLastApplicationUUID(Context context) {
        return getString(context, PREFERENCES_KEY_LAST_APPLICATION_UUID, "");
    }

    public static void setLastApplicationUUID(Context context, String uuid) {
        putString(context, PREFERENCES_KEY_LAST_APPLICATION_UUID, uuid);
    }

    public static String getLastGCMSenderId(Context context) {
        // Unlike the other string getters the default here is null, so callers must test for null.
        return getString(context, PREFERENCES_KEY_LAST_GCM_SENDER_ID, null);
    }

    // --- push token: one stored value behind every name it is read by ---

    public static String getDeviceToken(Context context) {
        return getString(context, PREFERENCES_KEY_DEVICE_TOKEN, "");
    }

    public static void setDeviceToken(Context context, String token) {
        putString(context, PREFERENCES_KEY_DEVICE_TOKEN, token);
    }

    /**
     * Reads the same key as getDeviceToken; both return the token saved by setDeviceToken.
     */
    public static String getRegistrationGCM(Context context) {
        return getDeviceToken(context);
    }

    public static void setGCMEnabled(Context context, boolean enabled) {
        putBoolean(context, PREFERENCES_KEY_GCM_ENABLED, enabled);
    }

    // --- throttle of the context request ---

    public static long getCurrentTimeMillis(Context context) {
        // Zero when no time has been saved yet.
        return getPreferences(context).getLong(PREFERENCES_KEY_CURRENT_TIME_MILLIS, 0);
    }

    public static void setCurrentTimeMillis(Context context, long timeMillis) {
        getPreferences(context).edit().putLong(PREFERENCES_KEY_CURRENT_TIME_MILLIS, timeMillis).apply();
    }

    // --- device info and application data last sent; an empty "last" value clears them ---

    public static boolean getIsDeviceInfoSaved(Context context) {
        return getPreferences(context).getBoolean(PREFERENCES_KEY_DEVICE_INFO_SAVED, false);
    }

    public static void setIsDeviceInfoSaved(Context context, boolean saved) {
        putBoolean(context, PREFERENCES_KEY_DEVICE_INFO_SAVED, saved);
    }

    public static JSONObject getDeviceInfoObject(Context context) {
        return toJson(getString(context, PREFERENCES_KEY_DEVICE_INFO, ""));
    }

    public static void setDeviceInfoObject(Context context, JSONObject deviceInfo) {
        // Writes only the text; the saved flag is left as it was, unlike setLastDeviceInfo.
        putString(context, PREFERENCES_KEY_DEVICE_INFO, deviceInfo.toString());
    }

    public static void setLastDeviceInfo(Context context, String deviceInfo) {
        // Text and flag go through one editor, so they are applied together; the flag follows the
        // text, so setLastDeviceInfo(context, "") clears the text and makes getIsDeviceInfoSaved
        // return false.
        getPreferences(context).edit().putString(PREFERENCES_KEY_DEVICE_INFO, deviceInfo)
                .putBoolean(PREFERENCES_KEY_DEVICE_INFO_SAVED, !deviceInfo.isEmpty()).apply();
    }

    public static boolean getHasApplicationInfo(Context context) {
        return getPreferences(context).getBoolean(PREFERENCES_KEY_APP_DATA_SAVED, false);
    }

    public static void setHasApplicationInfo(Context context, boolean saved) {
        putBoolean(context, PREFERENCES_KEY_APP_DATA_SAVED, saved);
    }

    public static JSONObject getAppDataObject(Context context) {
        return toJson(getString(context, PREFERENCES_KEY_APP_DATA, ""));
    }

    public static void setAppDataObject(Context context, JSONObject appData) {
        putString(context, PREFERENCES_KEY_APP_DATA, appData.toString());
    }

    public static void setLastApplicationData(Context context, String appData) {
        // Same pairing as setLastDeviceInfo: a non-empty string sets getHasApplicationInfo to
        // true, an empty one clears it.
        getPreferences(context).edit().putString(PREFERENCES_KEY_APP_DATA, appData)
                .putBoolean(PREFERENCES_KEY_APP_DATA_SAVED, !appData.isEmpty()).apply();
    }

    /**
     * Stored text that is empty or not JSON reads as an empty object.
     */
    private static JSONObject toJson(String text) {
        try {
            // The empty check comes first because the JSONObject constructor throws on empty text;
            // other text that is not a JSON object, such as "[1]", throws too and lands in the
            // catch, so callers get a non-null object either way.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // --- switches from the server preferences ---

    public static boolean getIsAPPDATAENABLED(Context context) {
        // Defaults to true: application data counts as enabled until a false value is stored.
        return getPreferences(context).getBoolean(PREFERENCES_KEY_APP_DATA_ENABLED, true);
    }

    public static void setIsAPPDATAENABLED(Context context, boolean enabled) {
        putBoolean(context, PREFERENCES_KEY_APP_DATA_ENABLED, enabled);
    }

    public static boolean getIsDEVICEINFOENABLED(Context context) {
        // Same default as the application-data switch: on until set to false.
        return getPreferences(context).getBoolean(PREFERENCES_KEY_DEVICE_INFO_ENABLED, true);
    }

    public static void setIsDEVICEINFOENABLED(Context context, boolean enabled) {
        putBoolean(context, PREFERENCES_KEY_DEVICE_INFO_ENABLED, enabled);
    }
}
