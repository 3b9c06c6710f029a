package com.selvevo.ca.ths;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;

/**
 * The application: it hands the app's native modules to the React Native host, and looks for
 * beacons while the server's beacon microapp is on.
 */
public class MainApplication extends WarplyBeaconsApplication implements ReactApplication {

    /**
     * Made once per application object. React Native reads the packages and settings from this
     * host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the bundled JavaScript runs and the developer menu is
            // unavailable.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MainReactPackage supplies React Native's standard modules, and AppPackage adds the
            // app's own.
            return Arrays.asList(new MainReactPackage(), new AppPackage());
        }
    };

    @Override
    public void onCreate() {
        // The base class finishes its setup before the SDK is started.
        super.onCreate();
        // starts the loyalty SDK (registers the device on first run) and reports the app's start
        Warply.getInitializer(this).init();
        Warply.onApplicationStarted();
        // Registered in onCreate, before any activity starts, so the first start is counted.
        registerActivityLifecycleCallbacks(mForegroundCallbacks);
    }

    /**
     * Tells the SDK when the app comes to the foreground (its first activity starts) and goes to
     * the background (its last started activity stops).
     */
    private final ActivityLifecycleCallbacks mForegroundCallbacks = new ActivityLifecycleCallbacks() {
        // Activities between onActivityStarted and onActivityStopped. Zero means background. The
        // callbacks run on the main thread.
        private int mStartedActivities;

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment: only the step from 0 to 1 reports the foreground.
            if (mStartedActivities++ == 0) Warply.onApplicationEnterForeground();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the step from 1 to 0 reports the background. On a switch, the new activity
            // starts before the old one stops, so the count goes 1, 2, 1.
            if (--mStartedActivities == 0) Warply.onApplicationEnterBackground();
        }

        // the other steps of an activity don't change whether the app is in the foreground
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
