package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The SDK's settings, read from the application's meta-data in the manifest.
 */
public class WarplyProperty {

    private static final String METADATA_KEY_BASE_URL = "warp_base_url";
    private static final String METADATA_KEY_DL_URL_SCHEME = "warp_dl_url_scheme";
    private static final String METADATA_KEY_PUSH_ICON = "warp_push_icon";
    private static final String METADATA_KEY_PUSH_COLOR = "warp_push_color";
    private static final String METADATA_KEY_DEVELOPMENT_MODE = "warp_development_mode";

    /**
     * Meta-data is read afresh on every call. A package without meta-data and an unknown package
     * both give an empty Bundle, so every getter falls back to its default instead of failing.
     */
    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.warn("[WARP Trace] Application info not found", e);
            return new Bundle();
        }
    }

    /**
     * @return the application UUID (meta-data warp_uuid), or null when it is not set
     */
    public static String getAppUuid(Context context) {
        return getMetaData(context).getString(WarpConstants.METADATA_KEY_API_KEY);
    }

    /**
     * @return the server's address without a trailing slash (meta-data warp_base_url)
     */
    public static String getBaseUrl(Context context) {
        String baseUrl = getMetaData(context).getString(METADATA_KEY_BASE_URL, "");
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public static boolean isDebugMode(Context context) {
        return getMetaData(context).getBoolean(WarpConstants.METADATA_KEY_DEBUG, false);
    }

    public static boolean isInDevelopmentMode(Context context) {
        return getMetaData(context).getBoolean(METADATA_KEY_DEVELOPMENT_MODE, false);
    }

    /**
     * @return the app's deep-link scheme, or null when none is set
     */
    public static String getDlUrlScheme(Context context) {
        return getMetaData(context).getString(METADATA_KEY_DL_URL_SCHEME);
    }

    /**
     * @return the class name of the app's URL handler, or null when none is set
     */
    public static String getWebActionListenerClassName(Context context) {
        return getMetaData(context).getString(WarpConstants.METADATA_KEY_ACTION_HANDLER);
    }

    /**
     * @return the notification icon (meta-data warp_push_icon, a drawable), or the app's icon
     */
    public static int getPushIconResId(Context context) {
        int icon = getMetaData(context).getInt(METADATA_KEY_PUSH_ICON, 0);
        // 0 means unset here, since no valid resource id is 0.
        return icon != 0 ? icon : context.getApplicationInfo().icon;
    }

    /**
     * @return the notification colour (meta-data warp_push_color, "#RRGGBB", which aapt stores as a
     * colour int), or the SDK's theme colour when it is not set
     */
    public static int getPushColor(Context context) {
        // Java evaluates arguments first, so the theme colour is parsed on every call, even when
        // warp_push_color is set.
        return getMetaData(context).getInt(METADATA_KEY_PUSH_COLOR, Color.parseColor(WarpConstants.WARPLY_THEME_COLOR));
    }

    /**
     * The int versionCode is deprecated from API 28 in favour of getLongVersionCode. It is read
     * here anyway, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.warn("[WARP Trace] Package info not found", e);
            // 0 is returned when the package info cannot be found.
            return 0;
        }
    }
}
