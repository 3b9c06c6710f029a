/*
 * Wraps a Dexter multi-permission request around a context, a callback and a list of permission
 * names. The constructor stores these and starts a dedicated HandlerThread. requestNeeded checks
 * each requested permission against the current grant state. requestPermissions builds the Dexter
 * request on the caller's thread, then posts a task to that thread; the task polls
 * WarplyPreferences every five seconds until the app is in the foreground, and only then calls
 * check. The outcome reaches the PermissionCallback as all granted, some denied with their
 * responses, or a Dexter error; with a null callback it is dropped.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.List;

import ly.warp.sdk.Warply;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

/**
 * Based on {@link Dexter} library
 */
public class PermissionsUtil {

    public static final String PERMISSION_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String SAFE_PERMISSION_BLUETOOTH = Manifest.permission.BLUETOOTH;
    public static final String PERMISSION_LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Used only when null is passed for the varargs. Calling the constructor with no permissions
     * gives an empty array instead, and requestNeeded then returns false.
     */
    private static final String[] DANGEROUS_PERMISSIONS = new String[]{PERMISSION_POST_NOTIFICATIONS};

    /**
     * Poll interval in milliseconds for the foreground wait in requestPermissions.
     */
    private static final int SLEEP_TIME = 5000;

    /**
     * Held weakly so this helper does not keep an Activity alive. Once it is cleared, get()
     * returns null and that null is passed on as is.
     */
    private WeakReference<Context> context;
    private PermissionCallback callback;
    private String[] requestedPerms;
    /**
     * Built from the SDK's global context at construction, not from ctx, and read on the handler
     * thread to decide whether the app is in the foreground.
     */
    private WarplyPreferences prefs = new WarplyPreferences(Warply.getWarplyContext());

    /**
     * Bound to the looper of the thread started in the constructor. Each request is posted here,
     * so the foreground wait blocks that thread and not the caller.
     */
    private Handler handler;

    public PermissionsUtil(Context ctx, PermissionCallback callback, String... permissions) {
        context = new WeakReference<>(ctx);
        this.callback = callback;
        requestedPerms = permissions;
        if (permissions == null) requestedPerms = DANGEROUS_PERMISSIONS;

        // background thread that waits for the app to reach the foreground
        HandlerThread t = new HandlerThread("PermissionsUtil");
        t.start(); // and start it...
        handler = new Handler(t.getLooper());
    }

    /**
     * @return true if run-time new permissions are required
     */
    public boolean requestNeeded() {
        // Returns true at the first permission that is not granted; an empty array falls through
        // to false.
        for (String permission : requestedPerms) {
            if (!hasPermission(context.get(), permission)) return true; // at least one permission is missing
        }
        return false;
    }

    /**
     * Any self-check result other than PERMISSION_GRANTED counts as missing.
     */
    public static boolean hasPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {

        // Fully configured here on the calling thread, but check() runs later on the handler
        // thread. onSameThread makes Dexter report to the listeners on the thread that calls
        // check.
        DexterBuilder builder = Dexter.withContext(context.get())
                .withPermissions(requestedPerms).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (null != callback) {
                            // One denied permission is enough to send the whole list of denied
                            // responses to onPermissionDenied; the granted ones in the same
                            // request are not reported.
                            if (report.areAllPermissionsGranted()) {
                                callback.onPermissionsGranted();
                            } else {
                                callback.onPermissionDenied(report.getDeniedPermissionResponses());
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No rationale UI is shown; the request simply continues to the system
                        // dialog.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        if (null != callback)
                            callback.onError(error);
                    }
                }).onSameThread();

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Blocks the handler thread, re-reading the flag every SLEEP_TIME ms. If the app
                // never reaches the foreground, check is never called and the callback never
                // fires.
                while (!prefs.isForeground()) {
                    /*
                     * Permission requests should only happen while the app is in the foreground.
                     */
                    try {
                        // An interrupt only ends the current sleep; the loop re-checks the flag
                        // and keeps waiting.
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        // no-op
                    }
                }

                builder.check();

            }
        });

    }

    /**
     * Receives the result of requestPermissions on the handler thread of that instance, not on the
     * main thread.
     */
    public interface PermissionCallback {

        void onPermissionsGranted();

        void onError(DexterError error);

        void onPermissionDenied(List<PermissionDeniedResponse> deniedResponses);

    }

}
