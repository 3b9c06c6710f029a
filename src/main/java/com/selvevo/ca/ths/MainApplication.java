package com.selvevo.ca.ths;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.Warply;

/**
 * The application: it hands the app's native modules to the React Native host.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new AppPackage());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // starts the loyalty SDK (registers the device on first run) and reports the app's start
        Warply.getInitializer(this).init();
        Warply.onApplicationStarted();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
