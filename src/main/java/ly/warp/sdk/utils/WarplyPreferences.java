package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored app state: the server's application variables, the inbox cache times and whether the
 * app is in the foreground.
 */
public class WarplyPreferences {

    private static final String PREFERENCES_NAME = "ly.warp.sdk.warply_preferences";
    private static final String KEY_INBOX_CACHED_PREFIX = "inbox_cached_";
    private static final String KEY_APP_STATUS = "app_status";
    private static final String APP_STATUS_FOREGROUND = "foreground";

    private final SharedPreferences mPreferences;

    public WarplyPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        // apply() writes to disk in the background and reports no failure. A read right after it
        // already sees the new value.
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * @return when the inbox result of this request signature was last cached, 0 if never
     */
    public long getInboxLastCachedTimeStamp(String signature) {
        // Each request signature has its own key. For example, signature "abc" is stored under
        // "inbox_cached_abc".
        return mPreferences.getLong(KEY_INBOX_CACHED_PREFIX + signature, 0);
    }

    public void saveInboxLastCachedTimeStamp(String signature, long timeMillis) {
        mPreferences.edit().putLong(KEY_INBOX_CACHED_PREFIX + signature, timeMillis).apply();
    }

    /**
     * @param status "foreground" or "background"
     */
    public void saveAppStatus(String status) {
        // Any string is stored as given. Only the exact value "foreground" makes isForeground()
        // true.
        mPreferences.edit().putString(KEY_APP_STATUS, status).apply();
    }

    public boolean isForeground() {
        // Comparing from the constant's side means a missing status, or any value other than
        // "foreground", reads as not in the foreground.
        return APP_STATUS_FOREGROUND.equals(mPreferences.getString(KEY_APP_STATUS, ""));
    }
}
