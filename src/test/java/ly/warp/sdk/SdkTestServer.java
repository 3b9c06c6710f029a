package ly.warp.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import loyaltyserver.LoyaltyServer;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;

/**
 * For the SDK's tests: the server stand-in, and the SDK started on this test's application and
 * registered with it, its first data sent. Warply is one instance per JVM while each test is a new
 * run of the app, so after a test it is left as a new process finds it: no context, locks free (a
 * request in flight when the test ended never answers).
 */
public class SdkTestServer {
    public final LoyaltyServer server;
    public final Context app;

    /** Starts the server and the SDK; registered: waits until the device is registered and its data sent. */
    public SdkTestServer(Context app, boolean registered) throws IOException {
        this.app = app;
        server = LoyaltyServer.start();
        // the app's start (MainApplication) has started the SDK, unless a test before left it on its application
        if (Warply.INSTANCE.mContext == null || Warply.INSTANCE.mContext.get() != app) {
            // Clears the context and frees both locks before init, as a new process would find
            // them.
            reset();
            Warply.getInitializer(app).init();
        }
        if (registered) try {
            // a registration started before the server was up fails and frees the register lock
            await(() -> {
                if (!WarpUtils.isRegisteredWarply(app)) Warply.registerWarply();
                return WarpUtils.isRegisteredWarply(app);
            });
            // device info may be queued while the application data is being posted; it waits for the next wake
            await(() -> {
                Warply.tryWakingSendingTask();
                // Loops until both kinds of data have arrived and nothing is left queued.
                return received("application_data") && received("device_info") && queued() == 0;
            });
        } catch (RuntimeException | AssertionError e) {
            // The constructor threw, so sdk stays null and tearDown never stops it. Stopping here
            // frees the port and resets Warply.
            stop();
            throw e;
        }
    }

    private boolean received(String info) {
        // Holds the server's monitor while walking devices.info.
        synchronized (server) {
            for (org.json.JSONObject item : server.devices.info) {
                if (item.has(info)) return true;
            }
        }
        return false;
    }

    public long queued() {
        return WarplyDBHelper.getInstance(app).getRequestsInQueueCount();
    }

    /** Makes one call and waits for what its receiver is given: the result, or the Integer error code. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object answer(Consumer<CallbackReceiver> call) {
        // Callbacks run on the main looper, which await idles on this thread, so a plain list is
        // enough.
        List<Object> answers = new ArrayList<>();
        call.accept(new CallbackReceiver<Object>() {
            @Override
            public void onSuccess(Object result) {
                answers.add(result);
            }

            @Override
            public void onFailure(int errorCode) {
                answers.add(errorCode);
            }
        });
        await(() -> !answers.isEmpty());
        // Only the first answer is returned; any later ones are ignored.
        return answers.get(0);
    }

    /** Runs the main looper (where Volley answers) until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns without
        // running the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(10);
        }
    }

    /** Runs the main looper for this long. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while: even idle(0) runs the looper once and sleeps 10 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    public void stop() {
        server.stop();
        reset();
    }

    private static void reset() {
        Warply.INSTANCE.mContext = null;
        Warply.releasePostLock();
        try {
            // registerLock is private, so it is reached by reflection. If the field is renamed,
            // this throws an IllegalStateException.
            Field registerLock = Warply.class.getDeclaredField("registerLock");
            registerLock.setAccessible(true);
            ((AtomicBoolean) registerLock.get(Warply.INSTANCE)).set(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
