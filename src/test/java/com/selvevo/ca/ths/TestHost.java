package com.selvevo.ca.ths;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The React Native host's part and no more, for the tests and the example: the JavaScript runtime
 * can't run on the JVM, so this makes the ReactApplicationContext, takes the modules from AppPackage
 * as the host would, records the events they emit, and hands activity results on to the context as
 * ReactActivity does.
 */
public class TestHost {
    /** Every event emitted to JavaScript, as {name, data}. */
    public final List<Object[]> events = new ArrayList<>();
    public final ReactApplicationContext context;
    /** The foreground screen: MainActivity, attached but not created, since it would load the JS app. */
    public final MainActivity activity;
    private final Map<String, NativeModule> modules = new HashMap<>();

    public TestHost(Application app) {
        // Events are kept in emit order, so the last entry is the newest.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[]{name, data});
        context = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Every JavaScript module request gets this emitter. Asking for any interface it
                // does not implement throws a ClassCastException.
                return type.cast(emitter);
            }
        };
        // Modules are keyed by getName. If two share a name, the later one wins.
        for (NativeModule module : new AppPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        activity = Robolectric.buildActivity(MainActivity.class).get();
        // Makes the screen current for the context. Modules need this before they can start a
        // screen or answer its name.
        context.onHostResume(activity);
    }

    /** The module that JavaScript calls by this name. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Null for an unknown name. The cast is unchecked, so a wrong type fails at the caller.
        return (T) modules.get(name);
    }

    /** A JavaScript callback that keeps what it is called with. */
    public static Callback callback(List<Object> into) {
        // A single argument is kept unwrapped. Zero or several are kept as the whole array.
        return args -> into.add(args.length == 1 ? args[0] : args);
    }

    /** The screen the foreground one started for a result; null when none was started. */
    public ShadowActivity.IntentForResult nextStarted() {
        // Each call takes one started intent off the shadow's list.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the screen started for a result and hands its result on to the context. */
    public Activity runForResult(ShadowActivity.IntentForResult started) {
        // setup runs create, start and resume. Only a screen that finished during them has a
        // result to pass on; otherwise nothing is delivered.
        Activity screen = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        if (screen.isFinishing()) {
            context.onActivityResult(activity, started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name a component, and that class must be on the test classpath.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
