/*
 * Registers three native modules with React Native and no view managers. MainApplication's host
 * lists this package after MainReactPackage.
 */
package com.selvevo.ca.ths;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates the app's native modules: PayPackage, AvenueHelper and WarplyMethods.
 */
public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the context it is given.
        return Arrays.<NativeModule>asList(new PayModule(reactContext), new AvenueModule(reactContext),
                new WarplyModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views are exposed, so an empty, immutable list is returned.
        return Collections.emptyList();
    }
}
