/*
 * Gathers identifiers and build, screen, carrier and app-version details of the device into JSON.
 * collectToJson and getRegistrationParams each run on a fresh single-thread executor. Each picks
 * the Google or the Huawei advertising-id client depending on whether Google Play services report
 * SUCCESS, fills a JSONObject through the private getters, hands it to the callback and shuts the
 * executor down. getUniqueDeviceId derives a hashed id from Build fields, the serial and
 * ANDROID_ID. When built with an Activity, the constructor also starts a runtime request for
 * READ_PHONE_STATE, which PermissionsUtil holds back until the app is in the foreground.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyDeviceInfoCollector {

    /**
     * Context for every system-service and package-manager lookup below.
     */
    private final Context mContext;

    public WarplyDeviceInfoCollector(Context context) {
        this.mContext = context;

        // Only an Activity context starts the request. The null callback means the outcome is not
        // observed here; getImei checks the grant again each time it runs.
        if (mContext instanceof Activity)
            new PermissionsUtil(context, null, Manifest.permission.READ_PHONE_STATE).requestPermissions();
    }

    /**
     * Create a runnable in a different thread for
     * collecting the device info
     */
    public void collectToJson(SimpleCallbackReceiver<JSONObject> callbackReceiver) {

        // Filled on the executor thread and passed to the callback even when a JSONException
        // stopped filling part way, so receivers may get only the keys added before the failure.
        final JSONObject deviceInfoJson = new JSONObject();

        // A new one-thread pool on each call; shutdownNow at the end of the task lets its thread
        // end.
        final ExecutorService executorService = Executors.newFixedThreadPool(1);

        executorService.submit(() -> {

            // Any other result, such as Play services being missing or out of date, selects the
            // Huawei branch, which reports vendor huawei.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) ==
                    ConnectionResult.SUCCESS) {

                try {
                    deviceInfoJson.putOpt("platform", "android");
                    deviceInfoJson.putOpt("vendor", "google");
                    deviceInfoJson.putOpt("development", isInDevelopmentMode());
                    deviceInfoJson.putOpt("carrier_name", getCarrierName());
                    // May store a new device token as a side effect; see getRegistrationGCM.
                    deviceInfoJson.putOpt("registration_gcm", getRegistrationGCM());
                    deviceInfoJson.putOpt("absolute_android_device_id", getAndroidDeviceId());
                    deviceInfoJson.putOpt("android_device_id", getHardwareId());
                    // android_device_id_new and unique_device_id both carry getUniqueDeviceId,
                    // computed once for each key.
                    deviceInfoJson.putOpt("android_device_id_new", getUniqueDeviceId());
                    deviceInfoJson.putOpt("manufacturer", getDeviceManufacturer());
                    deviceInfoJson.putOpt("android_phone_model", getDeviceModel());
                    deviceInfoJson.putOpt("android_os_version", getOsVersion());
                    deviceInfoJson.putOpt("android_os_api_level", getAndroidSDKVersion());
                    deviceInfoJson.putOpt("android_device", getDeviceName());
                    deviceInfoJson.putOpt("screen_resolution", getDisplayWidth() + "x" + getDisplayHeight());
                    // The lookup runs synchronously on this executor thread. A null result gives
                    // an empty id, and an empty string in place of the opt-out boolean.
                    GoogleAdInfoClient.GoogleAdInfo adInfo = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
                    deviceInfoJson.putOpt("advertising_id", null != adInfo ? adInfo.getId() : "");
                    deviceInfoJson.putOpt("opt_out_of_interest_based_ads_enabled", null != adInfo ? adInfo.isLimitAdTrackingEnabled() : "");

                    deviceInfoJson.putOpt("unique_device_id", getUniqueDeviceId());
                    deviceInfoJson.putOpt("os_version", getOsVersion());
                    deviceInfoJson.putOpt("app_version", getAppVersion());
                } catch (JSONException e) {
                    WarpUtils.log("************* WARPLY Warning ********************");
                    WarpUtils.log("Problem when creating Device Info JSON", e);
                    WarpUtils.log("*************************************************");
                }
            } else {
                try {
                    deviceInfoJson.putOpt("platform", "android");
                    deviceInfoJson.putOpt("vendor", "huawei");
                    deviceInfoJson.putOpt("development", isInDevelopmentMode());
                    deviceInfoJson.putOpt("carrier_name", getCarrierName());
                    deviceInfoJson.putOpt("registration_gcm", getRegistrationGCM());
                    deviceInfoJson.putOpt("absolute_android_device_id", getAndroidDeviceId());
                    deviceInfoJson.putOpt("android_device_id", getHardwareId());
                    deviceInfoJson.putOpt("android_device_id_new", getUniqueDeviceId());
                    deviceInfoJson.putOpt("manufacturer", getDeviceManufacturer());
                    deviceInfoJson.putOpt("android_phone_model", getDeviceModel());
                    deviceInfoJson.putOpt("android_os_version", getOsVersion());
                    deviceInfoJson.putOpt("android_os_api_level", getAndroidSDKVersion());
                    deviceInfoJson.putOpt("android_device", getDeviceName());
                    deviceInfoJson.putOpt("screen_resolution", getDisplayWidth() + "x" + getDisplayHeight());
                    // The Huawei client can throw IOException, which the catch below logs. This
                    // branch writes no opt-out key.
                    AdvertisingIdClient.Info hmsAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    deviceInfoJson.putOpt("advertising_id", null != hmsAdInfo ? hmsAdInfo.getId() : "");
                    deviceInfoJson.putOpt("unique_device_id", getUniqueDeviceId());
                    deviceInfoJson.putOpt("os_version", getOsVersion());
                    deviceInfoJson.putOpt("app_version", getAppVersion());
                } catch (IOException | JSONException e) {
                    WarpUtils.log("************* WARPLY Warning ********************");
                    WarpUtils.log("Problem when creating Device Info JSON", e);
                    WarpUtils.log("*************************************************");
                }
            }

            // Runs on the executor thread, not the main thread, so receivers that touch views must
            // switch threads themselves.
            callbackReceiver.onSuccess(deviceInfoJson);
            // Called from inside the pool's own task after onSuccess has returned; it interrupts
            // this worker and lets the pool end.
            executorService.shutdownNow();
        });
    }

    /**
     * Builds a smaller payload of identifiers, platform, model and versions, with the same Google
     * or Huawei choice as collectToJson. Here the ad id key is advertising_identifier rather than
     * advertising_id.
     */
    public void getRegistrationParams(SimpleCallbackReceiver<JSONObject> callbackReceiver) {

        final JSONObject jsonParams = new JSONObject();

        final ExecutorService executorService = Executors.newFixedThreadPool(1);

        executorService.submit(() -> {

            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) ==
                    ConnectionResult.SUCCESS) {

                try {
                    GoogleAdInfoClient.GoogleAdInfo adInfo = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
                    jsonParams.putOpt("advertising_identifier", adInfo != null ? adInfo.getId() : "");
                    jsonParams.putOpt("absolute_android_device_id", getAndroidDeviceId());
                    jsonParams.putOpt("android_device_id", getHardwareId());
                    jsonParams.putOpt("android_device_id_new", getUniqueDeviceId());
                    jsonParams.putOpt("unique_device_id", getUniqueDeviceId());
                    jsonParams.putOpt("platform", "android");
                    jsonParams.putOpt("manufacturer", getDeviceManufacturer());
                    jsonParams.putOpt("android_phone_model", getDeviceModel());
                    jsonParams.putOpt("os_version", getOsVersion());
                    jsonParams.putOpt("vendor", "google");
                    jsonParams.putOpt("app_version", getAppVersion());
                } catch (JSONException e) {
                    WarpUtils.log("************* WARPLY Warning ********************");
                    WarpUtils.log("Problem when creating Device Info JSON", e);
                    WarpUtils.log("*************************************************");
                }
            } else {
                try {
                    AdvertisingIdClient.Info hmsAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    jsonParams.putOpt("advertising_identifier", null != hmsAdInfo ? hmsAdInfo.getId() : "");
                    jsonParams.putOpt("absolute_android_device_id", getAndroidDeviceId());
                    jsonParams.putOpt("android_device_id", getHardwareId());
                    jsonParams.putOpt("android_device_id_new", getUniqueDeviceId());
                    jsonParams.putOpt("unique_device_id", getUniqueDeviceId());
                    jsonParams.putOpt("platform", "android");
                    jsonParams.putOpt("manufacturer", getDeviceManufacturer());
                    jsonParams.putOpt("android_phone_model", getDeviceModel());
                    jsonParams.putOpt("os_version", getOsVersion());
                    jsonParams.putOpt("vendor", "huawei");
                    jsonParams.putOpt("app_version", getAppVersion());
                } catch (IOException e) {
                    // The ad-id lookup is the first step of this branch, so an IOException from it
                    // leaves jsonParams empty. That empty object is still passed to onSuccess
                    // below.
                    e.printStackTrace();
                } catch (JSONException e) {
                    WarpUtils.log("************* WARPLY Warning ********************");
                    WarpUtils.log("Problem when creating Registration Device Info JSON", e);
                    WarpUtils.log("*************************************************");
                }
            }
            // Called in every case, with whatever keys were added before any exception.
            callbackReceiver.onSuccess(jsonParams);
            executorService.shutdownNow();
        });
    }

    /**
     * Converts the integer to its HEX representation, left-padded with zeros to 8 digits
     *
     * @param m the integer to convert
     * @return a String representing the HEX
     */
    private String hashToString(int m) {

        String line = Integer.toHexString(m);

        char[] chars;

        // Integer.toHexString never returns more than eight characters, so this length is never
        // negative. Example: 255 gives ff plus six zeros, 000000ff. -1 gives ffffffff and no
        // padding.
        chars = new char[8 - line.length()];

        Arrays.fill(chars, '0');

        String aux = new String(chars) + line;

        String hashedString = "";

        int counter = 0;

        // Walks aux from its last character to its first and prepends each one, so the result
        // equals aux; counter returns to zero after every four characters.
        for (int i = aux.length() - 1; i >= 0; i--) {

            counter++;

            hashedString = aux.substring(i, i + 1) + hashedString;

            if (counter == 4) {

                hashedString = hashedString + "";

                counter = 0;
            }
        }

        return hashedString;
    }

    /*
    Check if the app is being build in the development mode
    */
    private String isInDevelopmentMode() {

        // Reported as the text true or false, not as a JSON boolean.
        return String.valueOf(WarplyProperty.isInDevelopmentMode(mContext));
    }

    /**
     * @return the carrier name collected from the mobile
     * device
     */
    private String getCarrierName() {

        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String carrierName = "";

        // Stays empty when the telephony service is unavailable.
        if (null != manager)
            carrierName = manager.getNetworkOperatorName();

        return carrierName;
    }

    /**
     * @return the Registration GCM ID used to send push notification
     */
    private String getRegistrationGCM() {

        // Returns the stored token when it is not empty. Otherwise it stores the value from
        // WarpUtils.getRegistrationGCM as the device token and returns that value, fetched again.
        String token = WarpUtils.getDeviceToken(mContext);

        if (!TextUtils.isEmpty(token)) return WarpUtils.getDeviceToken(mContext);

        WarpUtils.setDeviceToken(mContext, WarpUtils.getRegistrationGCM(mContext));

        return WarpUtils.getRegistrationGCM(mContext);
    }

    /*
    Collect the App Version
    */
    private String getAppVersion() {

        String version = "";

        try {

            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // versionName may be null. JSONObject.putOpt skips null values, so app_version is then
            // left out of the payload.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            // A failed lookup leaves the version empty; only the stack trace is printed.
            e.printStackTrace();
        }

        return version;
    }

    private String getHardwareId() {

        // Build.SERIAL holds unknown when no serial is exposed; that case and null both map to an
        // empty string.
        return (Build.SERIAL != null && !Build.SERIAL.equals("unknown")) ? Build.SERIAL : "";
    }

    private String getImei() {

        // Without READ_PHONE_STATE the result is a dash instead of an identifier.
        if (!PermissionsUtil.hasPermission(mContext, PermissionsUtil.PERMISSION_PHONE_STATE)) {

            return "-";
        }

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String imei;

        try {

            imei = telephonyManager.getDeviceId();

        } catch (Exception e) {

            // Any exception from getDeviceId also yields a dash; the trace is printed only when
            // DEBUG is set.
            if (WarpConstants.DEBUG) e.printStackTrace();

            imei = "-";
        }

        return imei;
    }

    /**
     * Returns ANDROID_ID as is. A null here makes putOpt leave out absolute_android_device_id.
     */
    private String getAndroidDeviceId() {

        // android_device_id
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getBluetoothMac() {

        // device BT - mac address
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Needs both a default adapter and the BLUETOOTH grant; otherwise the result is an empty
        // string.
        if (bluetoothAdapter != null && PermissionsUtil.hasPermission(mContext, PermissionsUtil.SAFE_PERMISSION_BLUETOOTH)) {

            return bluetoothAdapter.getAddress();
        }

        return "";
    }

    /**
     * @return a Base64-encoded SHA-256 hash of build properties,
     * the hardware id and the android id
     */
    public String getUniqueDeviceId() {

        // Builds a 15-character prefix: 35 followed by 13 digits, each the length modulo 10 of one
        // Build field. Example: a BOARD of 12 characters adds 2 and a BRAND of 7 adds 7. From
        // Lollipop on, the first entry of SUPPORTED_ABIS replaces CPU_ABI.
        String devIdShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                Build.SUPPORTED_ABIS[0].length() % 10 : Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        // The serial and ANDROID_ID are appended; a null ANDROID_ID becomes the text null in this
        // concatenation.
        String interim = devIdShort + getHardwareId() + getAndroidDeviceId();

        // Fallback when SHA-256 or UTF-8 is unavailable: the raw bytes of interim in the platform
        // charset are encoded instead, giving an id whose length varies.
        byte[] hashBytes = interim.getBytes();

        // with this, each unique ID will be ~ the same length...
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A 32-byte digest, so the unwrapped Base64 result from this path is always 44
            // characters.
            hashBytes = md.digest(interim.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignore) {
            if (WarpConstants.DEBUG) ignore.printStackTrace();
        }

        return Base64.encodeToString(hashBytes, Base64.NO_WRAP);
    }

    /**
     * @return the advertisement id from the mobile
     * device
     */
    public String getAdvertisementId() {

        String adId = "";

        // Same Google or Huawei choice as the collectors. The lookup here runs on the calling
        // thread.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {

            GoogleAdInfoClient.GoogleAdInfo info = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);

            if (info != null) {
                adId = info.getId();
            }

        } else {

            try {
                AdvertisingIdClient.Info hmsAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                if (hmsAdInfo != null) {
                    adId = hmsAdInfo.getId();
                }
            } catch (IOException ignore) {
            }
        }

        return adId;
    }

    private String getDeviceManufacturer() {

        return Build.MANUFACTURER;
    }

    private String getDeviceModel() {

        // Example: a MODEL of X and a PRODUCT of y give X (y). An empty or null PRODUCT returns
        // MODEL alone.
        if (!TextUtils.isEmpty(Build.PRODUCT)) {

            return Build.MODEL + " (" + Build.PRODUCT + ")";
        }

        return Build.MODEL;
    }

    private String getOsVersion() {

        return Build.VERSION.RELEASE;
    }

    private String getAndroidSDKVersion() {

        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getDeviceName() {

        return Build.DEVICE;
    }

    public int getDisplayHeight() {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        int height;

        // HONEYCOMB_MR2 is API level 13. From there getSize fills a Point whose values follow the
        // current rotation, so width and height swap between portrait and landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            height = size.y;
        } else {

            @SuppressWarnings("deprecation")
            int deprecatedHeight = display.getHeight();

            height = deprecatedHeight;
        }

        return height;
    }

    /**
     * Mirrors getDisplayHeight with the x value. The collectors join the two as width x height,
     * for example 1080x2340.
     */
    public int getDisplayWidth() {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        int width;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {

            @SuppressWarnings("deprecation")
            int deprecatedWidth = display.getWidth();

            width = deprecatedWidth;
        }

        return width;
    }

    /**
     * Unless all packages are requested, packages whose names contain com.android, com.google
     * or the manufacturer name are skipped; packages without a launch intent are always skipped.
     *
     * @param reportAllPackages report all packages installed, default should be false, discarding default packages
     * @return packages collected into a JSON object
     */
    public JSONObject getInstalledPackages(boolean reportAllPackages) {

        JSONObject mainJson = new JSONObject();

        // packages array
        JSONArray packages = new JSONArray();

        // Flag 0 asks for basic package info only. The list holds only the packages the platform
        // makes visible to this app.
        final List<PackageInfo> packInfos = mContext.getPackageManager()
                .getInstalledPackages(0);

        for (final PackageInfo pack : packInfos) {

            // we do not report all packages (null version OR com.android OR com.google OR MANUFACTURER)
            if (!reportAllPackages && (pack.versionName == null ||
                    pack.packageName.contains("com.android") ||
                    pack.packageName.contains("com.google") ||
                    pack.packageName.contains(Build.MANUFACTURER.toLowerCase())))
                continue;

            // we also discard packages that do not have any launch intent
            if (mContext.getPackageManager().getLaunchIntentForPackage(pack.packageName) == null)
                continue;

            try {
                // Json for each single package entry
                JSONObject packageJson = new JSONObject();

                packageJson.putOpt("package_name", pack.packageName);
                // The user-facing label is loaded through the package manager and converted to a
                // plain string.
                packageJson.putOpt("app_name", pack.applicationInfo.loadLabel(mContext.getPackageManager()).toString());
                packageJson.putOpt("app_version", pack.versionName);

                packages.put(packageJson);

            } catch (JSONException e) {
                // Only the failing entry is left out; the loop goes on with the next package.
                WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", e);
            }
        }

        try {
            // Counts the entries that passed both filters, not every installed package.
            mainJson.putOpt("packages_count", packages.length());
            mainJson.putOpt("packages", packages);

        } catch (JSONException e) {
            WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", e);
        }

        return mainJson;
    }

    public boolean isPackageInstalled(String packagename, PackageManager packageManager) {

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) ==
                ConnectionResult.SUCCESS;
    }

}
