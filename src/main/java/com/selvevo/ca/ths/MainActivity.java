package com.selvevo.ca.ths;

import com.facebook.react.ReactActivity;

/**
 * The launcher screen: it hosts the JavaScript app and hands activity results on to the modules.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        // Must match the component name that the JavaScript side registers. Otherwise the screen
        // finds nothing to run.
        return "ths";
    }
}
