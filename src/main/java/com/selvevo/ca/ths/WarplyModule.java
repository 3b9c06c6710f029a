/*
 * Exposes the ly.warp SDK's device, analytics and tagging calls to JavaScript as "WarplyMethods".
 * The getters answer with one callback call and build a fresh WarplyDeviceInfoCollector each time.
 * sendEvent and addTags convert bridge types into the JSONObject and String array that the SDK
 * managers take. The module keeps no state beyond the context.
 */
package com.selvevo.ca.ths;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.utils.GCMRegistrar;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyUserManager;

import org.json.JSONObject;

public class WarplyModule extends ReactContextBaseJavaModule {

    ReactApplicationContext reactContext;

    public WarplyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public String getName() {
        return "WarplyMethods";
    }

    @ReactMethod
    public void getDeviceToken(Callback callback) {
        // Passes GCMRegistrar's stored registration id for the application context straight to the
        // callback.
        callback.invoke(GCMRegistrar.getRegistrationId(getReactApplicationContext()));
    }

    @ReactMethod
    public void getUniqueId(Callback callback) {
        WarplyDeviceInfoCollector deviceInfoCollector = new WarplyDeviceInfoCollector(this.reactContext);
        callback.invoke(deviceInfoCollector.getUniqueDeviceId());
    }

    @ReactMethod
    public void getAdvertisementId(Callback callback) {
        WarplyDeviceInfoCollector deviceInfoCollector = new WarplyDeviceInfoCollector(this.reactContext);
        callback.invoke(deviceInfoCollector.getAdvertisementId());
    }

    @ReactMethod
    public void hasGooglePlayServices(Callback callback) {
        WarplyDeviceInfoCollector deviceInfoCollector = new WarplyDeviceInfoCollector(this.reactContext);
        // Answers by whether the Play Store package com.android.vending is installed, not by
        // querying Play services.
        callback.invoke(deviceInfoCollector.isPackageInstalled("com.android.vending", this.reactContext.getPackageManager()));
    }

    @ReactMethod
    public void sendEvent(String category, String action, ReadableMap map, boolean isUrgent) {
        // A ReadableMap from the bridge is not a JSONObject; convert it instead of casting
        JSONObject params = map != null ? new JSONObject(map.toHashMap()) : null;
        // isUrgent picks logUrgentEvent over logEvent; both get the same category, action and
        // params, with params null when map is null.
        if (isUrgent) {
            WarplyAnalyticsManager.logUrgentEvent(category, action, params);
        } else {
            WarplyAnalyticsManager.logEvent(category, action, params);
        }
    }

    @ReactMethod
    public void addTags(ReadableArray tagsArray) {
        // A zero-length array argument lets toArray allocate one of the list's size.
        WarplyUserManager.addTags(reactArrayToStringList(tagsArray).toArray(new String[0]));
    }

    private List<String> reactArrayToStringList(ReadableArray stringArray) {

        // Presized to the array's length; elements keep their JavaScript order.
        List<String> newList = new ArrayList<>(stringArray.size());

        for (int i = 0; i < stringArray.size(); i++) {


            newList.add(stringArray.getString(i));


        }


        return newList;
    }


}
