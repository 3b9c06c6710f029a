package com.selvevo.ca.ths;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * React Native's maps are native (libreactnativejni), which the JVM lacks: the pure-Java ones stand
 * in for them (robolectric.properties applies this shadow to every test).
 */
@Implements(Arguments.class)
public class ShadowArguments {
    /**
     * The tests cast emitted data to JavaOnlyMap, so this must return that class.
     */
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    /**
     * Array counterpart of createMap, for modules that build arrays.
     */
    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
