package ly.warp.sdk.utils;

import android.content.Context;

import ly.warp.sdk.io.callbacks.WarplyReadyCallback;

/**
 * Starts the SDK: init() runs the SDK's own initialization and then tells the app's ready
 * callback, if one was given.
 */
public class WarplyInitializer {

    public interface WarplyInitCallback {
        void onInit(Context context);
    }

    private final Context mContext;
    private final WarplyReadyCallback mReadyCallback;
    private final WarplyInitCallback mInitCallback;

    public WarplyInitializer(Context context, WarplyReadyCallback readyCallback, WarplyInitCallback initCallback) {
        mContext = context;
        mReadyCallback = readyCallback;
        mInitCallback = initCallback;
    }

    public void init() {
        // The SDK's own initialization runs first, so the ready callback only fires after it. The
        // init callback must be non-null; the ready callback may be null.
        mInitCallback.onInit(mContext);
        if (mReadyCallback != null) mReadyCallback.onWarplyReady();
    }
}
