/*
 * Runs a mobile SDK's client side as one enum instance that keeps the application context, a
 * single Volley request queue and two locks used by every call. WarplyInitializer calls
 * initInternal, which builds the queue and checks the application UUID on the first call, and on
 * later calls goes through check() to register or flush queued data. Public static methods call
 * isInitializedOrThrow first and then hand off to a private ...Internal method, which usually also
 * requires the device to be registered. Outgoing data waits in three WarplyDBHelper queues and is
 * posted in batches under the post lock. Reads use a once-per-hour context GET or POSTs whose hook
 * callbacks parse the reply. Registration runs under the register lock, and its receiver stores
 * the new identity, empties the queues and queues application and device data.
 */
package ly.warp.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CampaignsHook;
import ly.warp.sdk.io.callbacks.InboxStatsHook;
import ly.warp.sdk.io.callbacks.PostHook;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.callbacks.VolleyTransformer;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.InboxStats;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.io.request.WarplyJsonArrayRequest;
import ly.warp.sdk.io.request.WarplyJsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import ly.warp.sdk.io.volley.toolbox.HttpClientStack;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.utils.ObjectSerializer;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyInitializer;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyLocationManager;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;
import ly.warp.sdk.utils.managers.WarplyUserManager;
import ly.warp.sdk.views.dialogs.InAppDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum gives one instance per process; the static entry points reach all state
 * through INSTANCE.
 */
public enum Warply {
    INSTANCE;

    /**
     * Set only by initInternal to the application context, so no activity is kept alive.
     * isInitializedOrThrow treats a null reference or a cleared referent as not initialized.
     */
    public WeakReference<Context> mContext;
    /**
     * Created only in initInternal. Every request helper below adds to this one queue, so all
     * requests share its threads and can be cancelled together by tag.
     */
    private RequestQueue mRequestQueue;
    /**
     * Set while a registration request is in flight. It is taken in wakeRegistrationTask and
     * released by mRegistrationCallBackReceiver after a success or a final failure.
     */
    private final AtomicBoolean registerLock = new AtomicBoolean(false);
    /**
     * One flag shared by the normal, push and push-ack batch senders, so at most one batch post is
     * in flight, whichever queue it comes from.
     */
    private final AtomicBoolean postLock = new AtomicBoolean(false);
    /** Whether the registration under the register lock has had its one GET retry. */
    private boolean mRegistrationRetried;
    /**
     * Read only by changeLocationSettings. While it is null, foreground and background changes
     * still log the lifecycle event but leave location updates untouched.
     */
    public static Map<WarpConstants.LocationSetting, Integer> LOCATION_SETTINGS_MAP;

    private CallbackReceiver<WarpConstants.ServiceRegistrationCallback> mRegistrationListener;
    /**
     * Replaced by each successful getInboxInApp and read by showInAppCampaign. It is kept in
     * memory only and is not written to the disk cache.
     */
    public CampaignList mInAppCampaigns;
    /**
     * In-memory layer of the getInbox cache. It is only served when its request signature equals
     * the signature of the current request.
     */
    private CampaignList mLastReceivedCampaigns;

    /**
     * A normal queue is flushed once it holds this many rows or any forced row exists; the push
     * queues need this count unless forceWaking is passed. For example, 9 unforced rows wait, and
     * adding the 10th wakes the sender.
     */
    private static final int MINIMUM_REQUESTS_FOR_SENDING = 10;

    /**
     * Same as the two-argument form, with no ready callback.
     */
    public static WarplyInitializer getInitializer(Context context) {
        return getInitializer(context, null);
    }

    /**
     * Builds an initializer whose init callback runs initInternal. When that callback fires is
     * decided by WarplyInitializer, not here.
     */
    public static WarplyInitializer getInitializer(Context context, WarplyReadyCallback callback) {
        return new WarplyInitializer(context, callback, new WarplyInitializer.WarplyInitCallback() {
            @Override
            public void onInit(Context context) {
                // Repeated calls reach initInternal too, where an already initialized instance
                // only runs check().
                initInternal(context);
            }
        });
    }

    /**
     * Does the first-time setup: request queue, context, debug flag, UUID check, stored sender id,
     * UUID change handling and microapp status map, in that order. Once isInitialized reports
     * true, later calls skip all of this and only run check().
     */
    private static void initInternal(Context context) {
        if (isInitialized()) {
            INSTANCE.check();
            return;
        }
        INSTANCE.mRequestQueue = Volley.newRequestQueue(context, new HttpClientStack());

        INSTANCE.mContext = new WeakReference<>(context.getApplicationContext());
        // DEBUG is read from the app properties before the UUID check, so a bad UUID still leaves
        // the debug flag set.
        WarpConstants.DEBUG = WarplyProperty.isDebugMode(INSTANCE.mContext.get());
        // Throws a RuntimeException if the UUID is missing or has the wrong length. The queue and
        // context assigned above stay set after the throw.
        INSTANCE.isInitializedOrThrow();
        WarpConstants.GCM_SENDER_ID = WarpUtils.getLastGCMSenderId(INSTANCE.mContext.get());

        // Compares the UUID stored at the last successful registration with the current one. When
        // they differ, for example after the app is pointed at another project, the stored web id
        // is cleared and registration starts again.
        String lastApplicationUUID = WarpUtils.getLastApplicationUUID(context);
        if (!lastApplicationUUID.equals(WarplyProperty.getAppUuid(context))) resetWarplyWebId();

        // Runs last, after the identity checks, so any re-registration above is started before the
        // microapp status map is filled.
        WarplyServerPreferencesManager.initiateMicroAppStatusesMap();
    }

    /**
     * Valid state means a live context and a UUID of exactly 32 or 36 characters. For example, a
     * 35-character key throws, and the message includes the key that was read.
     */
    private void isInitializedOrThrow() {
        if (mContext == null || mContext.get() == null)
            throw new RuntimeException("Warply has not been initialized, call init(Context) first");
        String appUUID = WarplyProperty.getAppUuid(mContext.get());
        if (appUUID == null)
            throw new RuntimeException("Warply application UUID has not been set in the Manifest");
        if (appUUID.length() != 32 && appUUID.length() != 36)
            throw new RuntimeException("Warply application UUID has not been set correclty in the Manifest, key got: " + appUUID);
    }

    /**
     * Turns the throwing check into a boolean so callers can test without catching.
     */
    public static boolean isInitialized(boolean logError) {
        return INSTANCE.isInitializedInternal(logError);
    }

    /**
     * logError only controls the opening banner line. The error message and the closing line are
     * logged on every failure.
     */
    private boolean isInitializedInternal(boolean logError) {
        try {
            isInitializedOrThrow();
            return true;
        } catch (RuntimeException re) {
            if (logError) WarpUtils.log("************* WARPLY Initialisation Error ********************");
            WarpUtils.log("[WARPLY Trace] Error: " + re.getMessage());
            WarpUtils.log("**************************************************************");
        }
        return false;
    }

    /**
     * Quiet form: it passes false, so only the error and closing lines are logged on failure.
     */
    public static boolean isInitialized() {
        return INSTANCE.isInitializedInternal();
    }

    private boolean isInitializedInternal() {
        return isInitialized(false);
    }

    /**
     * Test-and-set inside a block synchronized on the flag itself. Only the caller that moves it
     * from false to true gets true; every other caller gets false until it is released.
     */
    private boolean acquirePostLockInternal() {
        synchronized (postLock) {
            if (postLock.get()) return false;
            postLock.set(true);
            return true;
        }
    }

    /**
     * Public so that code outside this class, such as PostHook, can free the batch lock once a
     * post has been answered.
     */
    public static void releasePostLock() {
        INSTANCE.releasePostLockInternal();
    }

    private void releasePostLockInternal() {
        synchronized (postLock) {
            postLock.set(false);
        }
    }

    /**
     * Same test-and-set pattern as the post lock, guarding a single registration at a time.
     */
    private boolean acquireRegisterLock() {
        synchronized (registerLock) {
            if (registerLock.get()) return false;
            registerLock.set(true);
            return true;
        }
    }

    private void releaseRegisterLock() {
        synchronized (registerLock) {
            registerLock.set(false);
        }
    }

    /**
     * Fetches the context from the Warply server.
     *
     * @param callbackReceiver The callback used for receiving the result of this request.
     */
    public static void getContext(CallbackReceiver<JSONObject> callbackReceiver) {
        // Throws if not initialized, then fetches the context, which is subject to the hourly
        // limit in getFromServerInternal.
        INSTANCE.isInitializedOrThrow();
        INSTANCE.getContextInternal(callbackReceiver);
    }

    private void getContextInternal(CallbackReceiver<JSONObject> callbackReceiver) {
        // An unregistered device fails at once with RESULT_CODE_NOT_REGISTERED and sends nothing.
        // A null receiver is allowed and simply hears nothing.
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            if (callbackReceiver != null) {
                callbackReceiver.onFailure(WarpConstants.RESULT_CODE_NOT_REGISTERED);
            }
            return;
        }
        // No body and no path, so the GET goes to the bare context URL. Inside the one-hour window
        // the receiver gets RESULT_CODE_UNKNOWN instead.
        getFromServerInternal(null, null, callbackReceiver, null);
    }

    public static void getMicroappData(String microapp, CallbackReceiver<JSONObject> callbackReceiver) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.getMicroappDataInternal(microapp, callbackReceiver);
    }

    private void getMicroappDataInternal(String microapp, CallbackReceiver<JSONObject> callbackReceiver) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            if (callbackReceiver != null) {
                callbackReceiver.onFailure(WarpConstants.RESULT_CODE_NOT_REGISTERED);
            }
            return;
        }
        // The microapp name becomes the query, for example "offers" gives
        // .../context/?path=offers. It shares the same hourly limit as getContext.
        getFromServerInternal(null, microapp, callbackReceiver, null);
    }

    public static void postReceiveMicroappData(String microApp, JSONObject method, CallbackReceiver<JSONObject> callbackReceiver) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postReceiveMicroappDataInternal(microApp, method, callbackReceiver);
    }

    public static void postReceiveMicroappData(boolean external, String method, JSONObject json, CallbackReceiver<JSONObject> callbackReceiver) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postReceiveMicroappDataInternal(external, method, json, callbackReceiver);
    }

    public static void postReceiveMicroappData(String microApp, boolean external, String method, JSONObject json, CallbackReceiver<JSONObject> callbackReceiver) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postReceiveMicroappDataInternal(microApp, external, method, json, callbackReceiver);
    }

    /**
     * Wraps the payload under the microapp key and POSTs it to the context URL, with no hourly
     * limit. For example, microApp "offers" with {"action":"offer_status"} sends
     * {"offers":{"action":"offer_status"}}.
     */
    private void postReceiveMicroappDataInternal(String microApp, JSONObject method, CallbackReceiver<JSONObject> callbackReceiver) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            if (callbackReceiver != null) {
                callbackReceiver.onFailure(WarpConstants.RESULT_CODE_NOT_REGISTERED);
            }
            return;
        }
        JSONObject finalObj = new JSONObject();
        try {
            // putOpt does nothing when the key or value is null, so a null microApp or method
            // posts an empty object.
            finalObj.putOpt(microApp, method);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        postToServerInternal(finalObj, callbackReceiver, null);
    }

    /**
     * Posts json unchanged. The external flag becomes the isOTPRequest argument, which sets the
     * request tag to "true".
     */
    private void postReceiveMicroappDataInternal(boolean external, String method, JSONObject json, CallbackReceiver<JSONObject> callbackReceiver) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            if (callbackReceiver != null) {
                callbackReceiver.onFailure(WarpConstants.RESULT_CODE_NOT_REGISTERED);
            }
            return;
        }
        postToServerInternal(external, method, json, callbackReceiver, null);
    }

    private void postReceiveMicroappDataInternal(String microApp, boolean external, String method, JSONObject json, CallbackReceiver<JSONObject> callbackReceiver) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            if (callbackReceiver != null) {
                callbackReceiver.onFailure(WarpConstants.RESULT_CODE_NOT_REGISTERED);
            }
            return;
        }
        // Same wrapping as the two-argument form, but the target URL is chosen from method by the
        // five-argument postToServerInternal.
        JSONObject finalObj = new JSONObject();
        try {
            finalObj.putOpt(microApp, json);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        postToServerInternal(external, method, finalObj, callbackReceiver, null);
    }

    /**
     * Use this method to queue data to be sent to the server.
     *
     * @param microapp The key for the data to arrive to the server.
     * @param data     The Data you wish to send to the server.
     */
    public static void postMicroappData(String microapp, JSONObject data) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postMicroappDataInternal(microapp, data);
    }

    private void postMicroappDataInternal(String microapp, JSONObject data) {
        // Goes back through the public three-argument method, so the initialization check runs
        // once more, with forceSend false.
        postMicroappData(microapp, data, false);
    }

    public static void postMicroappData(String microapp, JSONObject data, boolean forceSend) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postMicroappDataInternal(microapp, data, forceSend);
    }

    /**
     * Adds the row to the normal queue and uses the returned queue count to decide whether to
     * flush. With null data nothing is queued and the count stays 0, so only an existing forced
     * row can start a send.
     */
    private void postMicroappDataInternal(String microapp, JSONObject data, boolean forceSend) {
        isInitializedOrThrow();
        long queueCount = 0;
        if (data != null)
            queueCount = WarplyDBHelper.getInstance(mContext.get()).addRequest(microapp, data.toString(), forceSend);
        tryWakingSendingTaskInternal(queueCount);
    }

    public static void postMicroappPush(String microapp, JSONObject data, boolean forceSend) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postMicroappPushInternal(microapp, data, forceSend);
    }

    private void postMicroappPushInternal(String microapp, JSONObject data, boolean forceSend) {
        isInitializedOrThrow();
        long queueCount = 0;
        if (data != null)
            queueCount = WarplyDBHelper.getInstance(mContext.get()).addPushRequest(microapp, data.toString(), forceSend);
        // forceSend is stored with the row, but the wake is called with forceWaking false. Here
        // only a push queue of ten or more rows starts a send.
        tryWakingSendingPushTaskInternal(queueCount, false);
    }

    public static void postMicroappPushAck(String microapp, JSONObject data, boolean forceSend) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.postMicroappPushAckInternal(microapp, data, forceSend);
    }

    private void postMicroappPushAckInternal(String microapp, JSONObject data, boolean forceSend) {
        isInitializedOrThrow();
        long queueCount = 0;
        if (data != null)
            queueCount = WarplyDBHelper.getInstance(mContext.get()).addPushAckRequest(microapp, data.toString(), forceSend);
        // As with push rows, only a queue of ten or more acks wakes the sender from here.
        // tryWakingSendingPushAckTask(true) can flush a shorter queue.
        tryWakingSendingPushAckTaskInternal(queueCount, false);
    }

    public static void getInbox(CallbackReceiver<CampaignList> callback) {
        getInbox(null, callback);
    }

    /**
     * Three cache layers: the in-memory list, a file named after the request signature, then the
     * server. The timestamp saved after each successful fetch decides whether both local layers
     * have expired.
     */
    public static void getInbox(WarplyInboxRequest request, CallbackReceiver<CampaignList> callback) {
        if (request == null) request = new WarplyInboxRequest();
        String campaignsSignature = request.getSignature();
        final WarplyPreferences warplyPreferences = new WarplyPreferences(INSTANCE.mContext.get());
        // Expired when more than the request's cacheUpdateInterval has passed since the stored
        // time. For example, with a 60000 ms interval, a list cached 90 s ago is expired and one
        // cached 30 s ago is fresh.
        boolean isExpiredCache = System.currentTimeMillis() - warplyPreferences.getInboxLastCachedTimeStamp(campaignsSignature) > request.getCacheUpdateInterval();
        // The memory copy is used only if it is fresh, non-empty and built for the same signature.
        // An empty list always falls through to the disk check.
        if (!isExpiredCache && INSTANCE.mLastReceivedCampaigns != null && INSTANCE.mLastReceivedCampaigns.size() != 0
                && INSTANCE.mLastReceivedCampaigns.getRequestSignature().equals(campaignsSignature)) {
            if (callback != null) {
                callback.onSuccess(INSTANCE.mLastReceivedCampaigns);
            }
            return;
        }

        final ObjectSerializer objectSerializer = new ObjectSerializer(INSTANCE.mContext.get());
        // The file path is a separator plus the signature, so each distinct request has its own
        // cached file.
        final CampaignList cachedCampaigns = (CampaignList) objectSerializer.deserialize(File.separator + campaignsSignature);

        if (isExpiredCache || cachedCampaigns == null || cachedCampaigns.size() == 0 || !cachedCampaigns.getRequestSignature().equals(campaignsSignature)) {
            // The initialization check runs only on this path. The cache paths above already use
            // mContext directly.
            INSTANCE.isInitializedOrThrow();
            INSTANCE.getInboxInternal(new CallbackReceiver<CampaignList>() {
                @Override
                public void onSuccess(CampaignList object) {
                    if (object.size() >= 0) {
                        // On success the list is written to disk, the time is stamped and memory
                        // is updated, in that order. A failed fetch stamps nothing, so the next
                        // call tries the server again.
                        objectSerializer.serialize(object, File.separator + campaignsSignature);
                        warplyPreferences.saveInboxLastCachedTimeStamp(campaignsSignature, System.currentTimeMillis());
                        INSTANCE.mLastReceivedCampaigns = object;
                        if (callback != null) {
                            callback.onSuccess(object);
                        }
                    }
                }

                @Override
                public void onFailure(int error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }, request);
        } else {
            // A fresh disk copy is promoted into memory, so the next matching call is answered
            // without reading the file.
            INSTANCE.mLastReceivedCampaigns = cachedCampaigns;
            if (callback != null) {
                callback.onSuccess(cachedCampaigns);
            }
        }
    }

    /**
     * The callback is used without a null check, so it must be non-null. Results are stored in
     * mInAppCampaigns and are never cached by signature.
     */
    public static void getInboxInApp(WarplyInboxRequest request, CallbackReceiver<CampaignList> callback) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.getInboxInAppInternal(new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList object) {
                INSTANCE.mInAppCampaigns = object;
                callback.onSuccess(object);
            }

            @Override
            public void onFailure(int error) {
                callback.onFailure(error);
            }
        }, request);
    }

    public CampaignList getLastReceivedCampaigns() {
        return mLastReceivedCampaigns;
    }

    public CampaignList getInAppCampaigns() {
        return mInAppCampaigns;
    }

    /**
     * Never reports failure: a failed fetch or a null list both reach the callback as
     * onSuccess(0), and the callback must be non-null.
     */
    public void getInboxUnreadCount(final CallbackReceiver<Integer> callback, WarplyInboxRequest request) {
        getInbox(request, new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList object) {
                callback.onSuccess(object != null ? object.getUnreadCampaignsCount() : 0);
            }

            @Override
            public void onFailure(int error) {
                callback.onSuccess(0);
            }
        });
    }

    /**
     * This method is used to get the campaigns from the server.
     *
     * @param callbackReceiver The callback used for receiving the result of this request.
     * @deprecated use getInbox() instead.
     */
    @Deprecated
    public static void getCampaigns(CallbackReceiver<CampaignList> callbackReceiver) {
        // Kept for older callers; it is the same as getInbox with a default request.
        getInbox(callbackReceiver);
    }

    public static void getInboxStats(CallbackReceiver<InboxStats> callbackReceiver) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.getInboxStatsInternal(callbackReceiver);
    }

    private void getInboxInternal(final CallbackReceiver<CampaignList> callbackReceiver, WarplyInboxRequest request) {
        WarpUtils.log("************* WARPLY Microapp ********************");
        // When the OFFERS microapp is off, the receiver fails at once with RESULT_CODE_ERROR and
        // nothing is sent.
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.OFFERS)) {
            WarpUtils.log("[WARP Trace] Offers Microapp is not active");
            WarpUtils.log("**************************************************");
            callbackReceiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
            return;
        }

        WarpUtils.log("[WARP Trace] Offers Microapp is active");
        WarpUtils.log("**************************************************");
        if (request == null) request = new WarplyInboxRequest();
        // The request JSON is wrapped under "offers" and POSTed to the context URL. CampaignsHook
        // gets the signature so the parsed list can carry it for the cache checks in getInbox.
        postReceiveMicroappDataInternal("offers", request.toJson(), new CampaignsHook(callbackReceiver, request.getSignature()));
    }

    private void getInboxInAppInternal(final CallbackReceiver<CampaignList> callbackReceiver, WarplyInboxRequest request) {
        WarpUtils.log("************* WARPLY Microapp ********************");
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.OFFERS)) {
            WarpUtils.log("[WARP Trace] Offers Microapp is not active");
            WarpUtils.log("**************************************************");
            callbackReceiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
            return;
        }

        WarpUtils.log("[WARP Trace] Offers Microapp is active");
        WarpUtils.log("**************************************************");
        if (request == null) request = new WarplyInboxRequest();
        // Same flow as getInboxInternal, but the body comes from toJsonInApp.
        postReceiveMicroappDataInternal("offers", request.toJsonInApp(), new CampaignsHook(callbackReceiver, request.getSignature()));
    }

    private void getInboxStatsInternal(final CallbackReceiver<InboxStats> callbackReceiver) {
        WarpUtils.log("************* WARPLY Microapp ********************");
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.OFFERS)) {
            WarpUtils.log("[WARP Trace] Offers Microapp is not active");
            WarpUtils.log("**************************************************");
            callbackReceiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
            return;
        }

        WarpUtils.log("[WARP Trace] Offers Microapp is active");
        WarpUtils.log("**************************************************");
        // Sends {"offers":{"action":"offer_status"}}, and InboxStatsHook turns the reply into an
        // InboxStats object.
        JSONObject inboxStatsRequest = new JSONObject();
        try {
            inboxStatsRequest.put("action", "offer_status");
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        postReceiveMicroappDataInternal("offers", inboxStatsRequest, new InboxStatsHook(callbackReceiver));
    }

    /**
     * Shows the update dialog only when the stored ANDROID_HAS_UPDATE flag is true and
     * ANDROID_NEW_VERSION is above this build's version code. For example, a stored 42 against
     * build 42 reports false at once, while 43 shows the dialog.
     */
    public static void checkForAppUpdate(final Context context, final SimpleCallbackReceiver<Boolean> callbackReceiver) {
        INSTANCE.isInitializedOrThrow();

        final WarplyPreferences warplyPreferences = new WarplyPreferences(INSTANCE.mContext.get());
        if (!warplyPreferences.getBoolean("ANDROID_HAS_UPDATE", false)
                || warplyPreferences.getInt("ANDROID_NEW_VERSION", 0) <= WarplyProperty.getAppVersionCode(getWarplyContext())) {
            callbackReceiver.onResult(false, 0);
            return;
        }

        // Built with the caller's context, because an AlertDialog needs an activity context. It
        // cannot be cancelled with Back or by tapping outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("Update");
        builder.setMessage("A new version of your app is available.");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The callback hears true before the store is opened. It is not told whether
                // opening the store then succeeds.
                callbackReceiver.onResult(true, 0);
                try {
                    // Tries the store app through a market: URI first, then the store's https
                    // page. If both fail, only the first exception is printed, and only in debug
                    // builds.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName())));
                } catch (ActivityNotFoundException exc) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        if (WarpConstants.DEBUG) exc.printStackTrace();
                    }
                }
            }
        });
        // With ANDROID_FORCE_UPDATE set, no Close button is added, so Update is the only button
        // left.
        if (!warplyPreferences.getBoolean("ANDROID_FORCE_UPDATE", false)) {
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callbackReceiver.onResult(false, 0);
                }
            });
        }
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * This method should be used to set a listener for the registration process.
     *
     * @param receiver The receiver to call back with the result.
     */
    public static void setRegistrationListener(CallbackReceiver<WarpConstants.ServiceRegistrationCallback> receiver) {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.listenGCMInternal(receiver);
    }

    private void listenGCMInternal(CallbackReceiver<WarpConstants.ServiceRegistrationCallback> receiver) {
        // Single slot: a new receiver replaces the old one, and null stops notifications.
        mRegistrationListener = receiver;
    }

    /**
     * This method is used to stop listening for GCM registration/unregistration callbacks.
     */
    public static void stopRegistrationListening() {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.stopGCMListeningInternal();
    }

    private void stopGCMListeningInternal() {
        mRegistrationListener = null;
    }

    /**
     * This method is used to register a project to Warply Registration.
     */
    public static void registerWarply() {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.registerWarplyInternal();
    }

    private void registerWarplyInternal() {
        isInitializedOrThrow();
        // Registration starts only when the device is not registered. wakeRegistrationTask drops
        // the call if one is already running.
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            wakeRegistrationTask();
        }
    }

    /**
     * You can face this method when you change your WARPLY Project, and you want then to re-register
     * the users of the old Project again to the new Project.
     */
    public static void resetWarplyWebId() {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.resetWarplyWebIdInternal();
    }

    private void resetWarplyWebIdInternal() {
        isInitializedOrThrow();
        // Stores an empty web id and tells the listener UNREGISTERED_WARPLY before calling
        // registerWarply. That call registers only if isRegisteredWarply now reports false.
        WarpUtils.setWebId(mContext.get(), "");
        if (mRegistrationListener != null)
            mRegistrationListener.onSuccess(WarpConstants.ServiceRegistrationCallback.UNREGISTERED_WARPLY);
        registerWarply();
    }

    /**
     * This method is used to enable or disable GCM Registration/Unregistration.
     */
    public void setGCMEnabled(boolean enabled) {
        INSTANCE.isInitializedOrThrow();
        // An instance method that still works through INSTANCE, like the static entry points.
        INSTANCE.setGCMEnabledInternal(enabled);
    }

    private void setGCMEnabledInternal(boolean enabled) {
        WarpUtils.setGCMEnabled(mContext.get(), enabled);
    }

    /**
     * use this method to get the instance of the Warply Class.
     *
     * @return The instance of the Warply Class.
     */
    public static Warply getWarplyInstance() {
        return INSTANCE;
    }

    /**
     * use this method to get the context of the Warply Class.
     *
     * @return The context of the Warply Class.
     */
    public static Context getWarplyContext() {
        INSTANCE.isInitializedOrThrow();
        return INSTANCE.getWarplyContextInternal();
    }

    private Context getWarplyContextInternal() {
        return mContext.get();
    }

    public void postDeviceInfoData() {
        // Asynchronous: the device info is collected first, and the result is queued later from
        // the callback.
        isInitializedOrThrow();
        WarpUtils.log("************* WARPLY Microapp ********************");
        // Gated on the APPLICATION_DATA microapp, not a separate device-info switch.
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.APPLICATION_DATA)) {
            WarpUtils.log("[WARP Trace] Application Info Microapp is not active");
            return;
        }

        WarpUtils.log("[WARP Trace] Application Info Microapp is active");
        WarpUtils.log("**************************************************");
        new WarplyDeviceInfoCollector(mContext.get())
                .collectToJson(new SimpleCallbackReceiver<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result, int errorCode) {
                        super.onResult(result, errorCode);
                        if (result != null) {
                            // The first non-null result is saved and queued. Later results are
                            // queued only when hasDeviceInfoDifference finds a change, so
                            // unchanged info is not sent again.
                            if (!WarpUtils.getIsDeviceInfoSaved(mContext.get())) {
                                WarpUtils.setIsDeviceInfoSaved(mContext.get(), true);
                                WarpUtils.setDeviceInfoObject(mContext.get(), result);
                                // Queued with forceSend true, so the normal sender can wake
                                // without waiting for ten rows.
                                Warply.postMicroappData("device_info", result, true);
                            } else {
                                if (hasDeviceInfoDifference(WarpUtils.getDeviceInfoObject(mContext.get()), result)) {
                                    WarpUtils.setDeviceInfoObject(mContext.get(), result);
                                    Warply.postMicroappData("device_info", result, true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Different key counts mean a change. Otherwise each key of the new object is compared by
     * value with the same key in the old one. For example, {"os":"13"} against {"os":"14"} is
     * true. A JSONException while reading counts as no difference.
     */
    private boolean hasDeviceInfoDifference(JSONObject oldJson, JSONObject newJson) {
        if (oldJson.length() != newJson.length()) return true;
        Iterator<String> iteratorNewJsonObject = newJson.keys();
        while (iteratorNewJsonObject.hasNext()) {
            String newKey = iteratorNewJsonObject.next();
            Iterator<String> iteratorOldJsonObject = oldJson.keys();
            while (iteratorOldJsonObject.hasNext()) {
                String oldKey = iteratorOldJsonObject.next();
                if (newKey.equals(oldKey)) {
                    try {
                        if (!newJson.get(newKey).equals(oldJson.get(oldKey)))
                            return true;
                    } catch (JSONException jEx) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the SDK version, package name, version name and version code, and queues them on
     * first run or when a stored value differs. Unlike device info, forceSend comes from the
     * caller.
     */
    private void postApplicationData(boolean forceSend) {
        isInitializedOrThrow();
        WarpUtils.log("************* WARPLY Microapp ********************");
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.APPLICATION_DATA)) {
            WarpUtils.log("[WARP Trace] Application Info Microapp is not active");
            return;
        }

        WarpUtils.log("[WARP Trace] Application Info Microapp is active");
        WarpUtils.log("**************************************************");
        JSONObject appData = new JSONObject();
        try {
            appData.putOpt("sdk_version", WarpConstants.SDK_VERSION);
            appData.putOpt("bundle_identifier", mContext.get().getApplicationContext().getPackageName());
            // The package is always installed for a running app, but a NameNotFoundException is
            // caught below and only logged as a warning.
            PackageInfo packageInfo = mContext.get().getPackageManager().getPackageInfo(mContext.get().getApplicationContext().getPackageName(), 0);
            appData.putOpt("app_version", packageInfo.versionName);
            appData.putOpt("app_build", packageInfo.versionCode);
            // The first run stores the flag and the snapshot before queueing, so later calls
            // compare against this snapshot.
            if (!WarpUtils.getHasApplicationInfo(mContext.get())) {
                WarpUtils.setHasApplicationInfo(mContext.get(), true);
                WarpUtils.setAppDataObject(mContext.get(), appData);
                postMicroappData("application_data", appData, forceSend);
            } else {
                if (hasApplicationDataDifference(WarpUtils.getAppDataObject(mContext.get()), appData)) {
                    WarpUtils.setAppDataObject(mContext.get(), appData);
                    postMicroappData("application_data", appData, forceSend);
                }
            }
        } catch (JSONException e) {
            WarpUtils.warn("Problem when creating Device Info JSON", e);
        } catch (PackageManager.NameNotFoundException ne) {
            WarpUtils.warn("Problem when creating Application Data JSON, in package", ne);
        }
    }

    /**
     * Compares only the values under keys present in both objects, with no key-count check. A
     * JSONException while reading counts as no difference.
     */
    private boolean hasApplicationDataDifference(JSONObject oldJson, JSONObject newJson) {
        Iterator<String> iteratorNewJsonObject = newJson.keys();
        while (iteratorNewJsonObject.hasNext()) {
            String newKey = iteratorNewJsonObject.next();
            Iterator<String> iteratorOldJsonObject = oldJson.keys();
            while (iteratorOldJsonObject.hasNext()) {
                String oldKey = iteratorOldJsonObject.next();
                if (newKey.equals(oldKey)) {
                    try {
                        if (!newJson.get(newKey).equals(oldJson.get(oldKey)))
                            return true;
                    } catch (JSONException jEx) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public static void resetApplicationInfo() {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.resetApplicationInfoInternal();
    }

    /**
     * Clears the stored last application data and, if application data is enabled, posts it again
     * as a forced row.
     */
    private void resetApplicationInfoInternal() {
        WarpUtils.log("************* WARPLY Info ********************");
        WarpUtils.log("[WARP Trace] Resetting application info");
        WarpUtils.log("**********************************************");

        WarpUtils.setLastApplicationData(mContext.get(), "");
        if (WarpUtils.getIsAPPDATAENABLED(mContext.get())) {
            postApplicationData(true);
        }
    }

    public static void resetDeviceInfo() {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.resetDeviceInfoInternal();
    }

    private void resetDeviceInfoInternal() {
        // Only clears the stored last device info string. Nothing is queued here.
        WarpUtils.setLastDeviceInfo(mContext.get(), "");
    }

    public static void resetIsWarped() {
        INSTANCE.isInitializedOrThrow();
        INSTANCE.resetIsWarpedInternal();
    }

    private void resetIsWarpedInternal() {
        String lastSenderId = WarpUtils.getLastGCMSenderId(mContext.get());
        if (lastSenderId == null || lastSenderId.equals("")) return;
    }

    /**
     * Notifies REGISTERED_GCM, then clears the stored last device info.
     */
    public void onGCMRegistrationSuccess() {
        if (mRegistrationListener != null)
            mRegistrationListener.onSuccess(WarpConstants.ServiceRegistrationCallback.REGISTERED_GCM);
        resetDeviceInfoInternal();
    }

    public void onGCMUnregistrationSuccess() {
        if (mRegistrationListener != null)
            mRegistrationListener.onSuccess(WarpConstants.ServiceRegistrationCallback.UNREGISTERED_GCM);
    }

    public void onGCMRegistrationFail(int errorCode) {
        if (mRegistrationListener != null) mRegistrationListener.onFailure(errorCode);
    }

    /**
     * Runs on every repeat init. An unregistered device registers; a registered one resends
     * application and device info when enabled and checks whether the normal queue should be
     * flushed.
     */
    private void check() {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) registerWarply();
        else {
            if (WarpUtils.getIsAPPDATAENABLED(mContext.get())) postApplicationData(true);
            if (WarpUtils.getIsDEVICEINFOENABLED(mContext.get())) postDeviceInfoData();
            tryWakingSendingTaskInternal(WarplyDBHelper.getInstance(mContext.get()).getRequestsInQueueCount());
        }
    }

    private void wakeSendingTask() {
        // Only one batch post runs at a time. PostHook or a caller of releasePostLock releases the
        // lock once a post answers (a push queue with nothing to post releases it at once). Until
        // it is released, every later wake of any of the three queues returns here at once.
        if (!acquirePostLockInternal()) return;
        // The finally block adds each row's _id even when its JSON fails to parse, so PostHook
        // receives every row that was read, including the ones that were not sent.
        final ArrayList<Long> idsForQueue = new ArrayList<Long>();
        JSONArray array = new JSONArray();
        final Cursor cursor = WarplyDBHelper.getInstance(mContext.get()).getAllRequests();
        while (cursor.moveToNext()) {
            JSONObject microappCall = new JSONObject();
            try {
                // Each row becomes a one-key object, for example microapp "device_info" with its
                // entity gives {"device_info":{...}}.
                microappCall.putOpt(cursor.getString(cursor.getColumnIndex("microapp")), new JSONObject(cursor.getString(cursor.getColumnIndex("entity"))));
                array.put(microappCall);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) {
                    WarpUtils.warn("[WARP Trace] Exception thrown when creating the JSON from DB with id: " + cursor.getLong(cursor.getColumnIndex("_id")), e);
                }
            } finally {
                idsForQueue.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        }
        cursor.close();
        // The batch goes out as one array. The array overload of requestToServerInternal then
        // splits it by key across the analytics, info and context endpoints.
        postToServerInternal(null, array, new PostHook(getWarplyContext(), idsForQueue), null);
        // Also asks for the context. The request is subject to the hourly limit and has no
        // callback, so its reply is not handled here.
        getFromServerInternal(null, null, null, null);
    }

    /**
     * Same batching as wakeSendingTask, over the push queue. PostHook gets one extra true flag,
     * and no context GET follows.
     */
    private void wakeSendingPushTask() {
        if (!acquirePostLockInternal()) return;
        final ArrayList<Long> idsForQueue = new ArrayList<Long>();
        JSONArray array = new JSONArray();
        final Cursor cursor = WarplyDBHelper.getInstance(mContext.get()).getAllPushRequests();
        while (cursor.moveToNext()) {
            JSONObject microappCall = new JSONObject();
            try {
                microappCall.putOpt(cursor.getString(cursor.getColumnIndex("microapp")), new JSONObject(cursor.getString(cursor.getColumnIndex("entity"))));
                array.put(microappCall);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) {
                    WarpUtils.warn("[WARP Trace] Exception thrown when creating the JSON from DB with id: " + cursor.getLong(cursor.getColumnIndex("_id")), e);
                }
            } finally {
                idsForQueue.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        }
        cursor.close();
        // A post of nothing is never answered, so no PostHook would free the lock.
        if (array.length() == 0) {
            releasePostLockInternal();
            return;
        }
        // The answer reaches PostHook, which is the one to release the post lock for this batch.
        postToServerInternal(null, array, new PostHook(getWarplyContext(), idsForQueue, true), null);
    }

    /**
     * Same batching over the push-ack queue, with PostHook getting false and true as the extra
     * flags.
     */
    private void wakeSendingPushAckTask() {
        if (!acquirePostLockInternal()) return;
        final ArrayList<Long> idsForQueue = new ArrayList<Long>();
        JSONArray array = new JSONArray();
        final Cursor cursor = WarplyDBHelper.getInstance(mContext.get()).getAllPushAckRequests();
        while (cursor.moveToNext()) {
            JSONObject microappCall = new JSONObject();
            try {
                microappCall.putOpt(cursor.getString(cursor.getColumnIndex("microapp")), new JSONObject(cursor.getString(cursor.getColumnIndex("entity"))));
                array.put(microappCall);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) {
                    WarpUtils.warn("[WARP Trace] Exception thrown when creating the JSON from DB with id: " + cursor.getLong(cursor.getColumnIndex("_id")), e);
                }
            } finally {
                idsForQueue.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        }
        cursor.close();
        // A post of nothing is never answered, so no PostHook would free the lock.
        if (array.length() == 0) {
            releasePostLockInternal();
            return;
        }
        postToServerInternal(null, array, new PostHook(getWarplyContext(), idsForQueue, false, true), null);
    }

    public static void tryWakingSendingTask() {
        INSTANCE.isInitializedOrThrow();
        // Counts the normal queue before deciding, so a public call obeys the same threshold as a
        // new row.
        INSTANCE.tryWakingSendingTaskInternal(WarplyDBHelper.getInstance(INSTANCE.mContext.get()).getRequestsInQueueCount());
    }

    /**
     * An unregistered device never flushes, because queued rows need a web id. After that, a
     * forced row or a count of ten or more wakes the sender.
     */
    private void tryWakingSendingTaskInternal(long queueCount) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            WarpUtils.log("************* WARPLY Registration ********************");
            WarpUtils.log("[WARP TRace] Not registered yet, not waking post task!");
            WarpUtils.log("******************************************************");
            return;
        }
        // isForceRequestsExist is checked first, so one forced row flushes even a queue of one,
        // while eight unforced rows do nothing.
        if (!WarplyDBHelper.getInstance(mContext.get()).isForceRequestsExist() && !(queueCount >= MINIMUM_REQUESTS_FOR_SENDING)) {
            WarpUtils.log("Criteria not matched, not waking post task!");
            return;
        }
        WarpUtils.log("Waking post task!");
        wakeSendingTask();
    }

    public static void tryWakingSendingPushTask(boolean forceSend) {
        INSTANCE.isInitializedOrThrow();
        // With forceSend true the push queue is flushed whatever its size; otherwise ten rows are
        // needed.
        INSTANCE.tryWakingSendingPushTaskInternal(WarplyDBHelper.getInstance(INSTANCE.mContext.get()).getPushRequestsInQueueCount(), forceSend);
    }

    /**
     * Here the caller's flag replaces the database's forced-row check used by the normal queue.
     */
    private void tryWakingSendingPushTaskInternal(long queueCount, boolean forceWaking) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            WarpUtils.log("************* WARPLY Registration ********************");
            WarpUtils.log("[WARP TRace] Not registered yet, not waking post task!");
            WarpUtils.log("******************************************************");
            return;
        }
        if (!forceWaking && !(queueCount >= MINIMUM_REQUESTS_FOR_SENDING)) {
            WarpUtils.log("Criteria not matched, not waking post task!");
            return;
        }
        WarpUtils.log("Waking post task!");
        wakeSendingPushTask();
    }

    public static void tryWakingSendingPushAckTask(boolean forceSend) {
        INSTANCE.isInitializedOrThrow();
        // Same as the push wake, over the push-ack queue and its own count.
        INSTANCE.tryWakingSendingPushAckTaskInternal(WarplyDBHelper.getInstance(INSTANCE.mContext.get()).getPushAckRequestsInQueueCount(), forceSend);
    }

    private void tryWakingSendingPushAckTaskInternal(long queueCount, boolean forceWaking) {
        if (!WarpUtils.isRegisteredWarply(mContext.get())) {
            WarpUtils.log("************* WARPLY Registration ********************");
            WarpUtils.log("[WARP TRace] Not registered yet, not waking post task!");
            WarpUtils.log("******************************************************");
            return;
        }
        if (!forceWaking && !(queueCount >= MINIMUM_REQUESTS_FOR_SENDING)) {
            WarpUtils.log("Criteria not matched, not waking post task!");
            return;
        }
        WarpUtils.log("Waking post task!");
        wakeSendingPushAckTask();
    }

    private void wakeRegistrationTask() {
        // A second call while registration is in flight returns here. The retry flag is cleared
        // only after the lock is won.
        if (!acquireRegisterLock()) return;
        mRegistrationRetried = false;
        registerToServerInternal();
    }

    public static void onApplicationStarted() {
        INSTANCE.isInitializedOrThrow();
        // Logs the app lifecycle event with no state change and no location handling.
        WarplyAnalyticsManager.logAppLifeCycleEvent();
    }

    /**
     * Records the foreground status, switches location to foreground settings and checks server
     * preferences. When they arrive, the listener updates the beacons and rewrites the tags.
     */
    public static void onApplicationEnterForeground() {
        INSTANCE.isInitializedOrThrow();
        new WarplyPreferences(getWarplyContext())
                .saveAppStatus("foreground");
        changeLocationSettings(true);
        WarplyServerPreferencesManager.checkServerPreferences(mServerPreferencesReceiveListener);
    }

    public static void onApplicationEnterBackground() {
        INSTANCE.isInitializedOrThrow();
        new WarplyPreferences(getWarplyContext())
                .saveAppStatus("background");
        changeLocationSettings(false);
    }

    /**
     * Maps the stored mode 0..3 to OFF, PASSIVE, NETWORK or GPS, with any other value giving OFF.
     * For example, foreground mode 2, min time 30 and distance 50 give NETWORK, 30000 and 50f.
     */
    private static void changeLocationSettings(boolean appForegrounded) {
        WarplyAnalyticsManager.logAppLifeCycleEvent(appForegrounded);
        if (LOCATION_SETTINGS_MAP != null) {
            String modeToSet;
            // The map must hold each key read here, because a missing entry unboxes null and
            // throws.
            int locationMode = LOCATION_SETTINGS_MAP
                    .get(appForegrounded ? WarpConstants.LocationSetting.LOCATION_FOREGROUND_MODE : WarpConstants.LocationSetting.LOCATION_BACKGROUND_MODE);
            switch (locationMode) {
                case 0:
                    modeToSet = WarpConstants.LocationModes.OFF.getJsonKey();
                    break;
                case 1:
                    modeToSet = WarpConstants.LocationModes.PASSIVE.getJsonKey();
                    break;
                case 2:
                    modeToSet = WarpConstants.LocationModes.NETWORK.getJsonKey();
                    break;
                case 3:
                    modeToSet = WarpConstants.LocationModes.GPS.getJsonKey();
                    break;
                default:
                    modeToSet = WarpConstants.LocationModes.OFF.getJsonKey();
                    break;
            }

            // Widened to long before the ×1000 below, so large second values do not overflow int.
            // For example, 3,000,000 becomes 3,000,000,000.
            long locationInterval = LOCATION_SETTINGS_MAP
                    .get(appForegrounded
                            ? WarpConstants.LocationSetting.FOREGROUND_MIN_TIME
                            : WarpConstants.LocationSetting.BACKGROUND_MIN_TIME);

            float locationDistance = LOCATION_SETTINGS_MAP
                    .get(appForegrounded
                            ? WarpConstants.LocationSetting.FOREGROUND_MIN_DISTANCE
                            : WarpConstants.LocationSetting.BACKGROUND_MIN_DISTANCE);
            // Change the location state
            WarplyLocationManager.regulateLocationWithNewSettings(getWarplyContext(),
                    modeToSet,
                    locationInterval * 1000,
                    locationDistance);
        }
    }

    /**
     * A static listener, so one instance serves every foreground check. It turns the beacons on or
     * off and rewrites the user tags each time preferences arrive.
     */
    private static WarplyServerPreferencesManager.ServerPreferencesReceivedListener mServerPreferencesReceiveListener =
            new WarplyServerPreferencesManager.ServerPreferencesReceivedListener() {
                @Override
                public void onServerPreferencesReceived() {
                    initBeaconsApplicationIfNeed();
                    WarplyUserManager.rewriteTags();
                }
            };

    /**
     * Public form of the object request. Unlike requestToServerInternal, it logs through
     * getWarplyContext, so it throws when not initialized before anything is queued.
     */
    public void requestToServerInternalNew(int method, String url, JSONObject json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        final VolleyTransformer transformer = new VolleyTransformer(callback);
        String methodStringed = null;
        // A method code other than these four leaves the label null, so the log shows "null", but
        // the request is still sent with that code.
        switch (method) {
            case Request.Method.PUT:
                methodStringed = "PUT";
                break;
            case Request.Method.POST:
                methodStringed = "POST";
                break;
            case Request.Method.GET:
                methodStringed = "GET";
                break;
            case Request.Method.DELETE:
                methodStringed = "DELETE";
                break;
        }

        WarpUtils.log("************* WARPLY " + methodStringed + " Context ********************");
        WarpUtils.log("[WARP Trace] HTTP Web Id: " + WarpUtils.getWebId(getWarplyContext()));
        WarpUtils.log("[WARP Trace] HTTP API Key: " + WarplyProperty.getAppUuid(getWarplyContext()));
        WarpUtils.verbose("[WARP Trace] HTTP " + methodStringed + " Request URL: " + url);
        if (json != null) try {
            WarpUtils.verbose("[WARP Trace] Request: " + json.toString(2));
        } catch (JSONException jsonException) {
            WarpUtils.warn("[WARP Trace] Failed conversting JSON to string", jsonException);
        }
        WarpUtils.log("**********************************************************");
        // The transformer is both the response and the error listener, so either result reaches
        // the given callback.
        final WarplyJsonObjectRequest request = new WarplyJsonObjectRequest(method, url, json, transformer, transformer);
        // The tag lets callers cancel matching requests through the queue's cancelAll(tag).
        request.setTag(loyaltyExchangeTag);
        mRequestQueue.add(request);
    }

    /**
     * Follows the beacon microapp flag: enable plus layouts, or disable. Nothing happens when
     * there is no instance.
     */
    public static void initBeaconsApplicationIfNeed() {
        try {
            WarplyBeaconsApplication beaconsApplication = WarplyBeaconsApplication.getInstance();
            if (beaconsApplication != null) {
                if (WarplyBeaconsApplication.isMicroAppEnabled()) {
                    beaconsApplication.enable();
                    beaconsApplication.addBeaconLayouts(WarplyBeaconsApplication.getBeaconLayouts());
                } else {
                    beaconsApplication.disable();
                }
            }
        } catch (NoClassDefFoundError e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Base helper for object requests. It logs the web id, key, URL and body, then queues a
     * WarplyJsonObjectRequest.
     */
    private void requestToServerInternal(int method, String url, JSONObject json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        final VolleyTransformer transformer = new VolleyTransformer(callback);
        String methodStringed = null;
        switch (method) {
            case Request.Method.PUT:
                methodStringed = "PUT";
                break;
            case Request.Method.POST:
                methodStringed = "POST";
                break;
            case Request.Method.GET:
                methodStringed = "GET";
                break;
            case Request.Method.DELETE:
                methodStringed = "DELETE";
                break;
        }

        WarpUtils.log("************* WARPLY " + methodStringed + " Context ********************");
        WarpUtils.log("[WARP Trace] HTTP Web Id: " + WarpUtils.getWebId(mContext.get()));
        WarpUtils.log("[WARP Trace] HTTP API Key: " + WarplyProperty.getAppUuid(mContext.get()));
        WarpUtils.verbose("[WARP Trace] HTTP " + methodStringed + " Request URL: " + url);
        if (json != null) try {
            WarpUtils.verbose("[WARP Trace] Request: " + json.toString(2));
        } catch (JSONException jsonException) {
            WarpUtils.warn("[WARP Trace] Failed conversting JSON to string", jsonException);
        }
        WarpUtils.log("**********************************************************");
        final WarplyJsonObjectRequest request = new WarplyJsonObjectRequest(method, url, json, transformer, transformer);
        request.setTag(loyaltyExchangeTag);
        mRequestQueue.add(request);
    }

    /**
     * Same as the base helper, except that isPushType true replaces the tag with the string
     * "true".
     */
    private void requestToServerInternal(int method, String url, JSONObject json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag, boolean isPushType) {
        final VolleyTransformer transformer = new VolleyTransformer(callback);
        String methodStringed = null;
        switch (method) {
            case Request.Method.PUT:
                methodStringed = "PUT";
                break;
            case Request.Method.POST:
                methodStringed = "POST";
                break;
            case Request.Method.GET:
                methodStringed = "GET";
                break;
            case Request.Method.DELETE:
                methodStringed = "DELETE";
                break;
        }

        WarpUtils.log("************* WARPLY " + methodStringed + " Context ********************");
        WarpUtils.log("[WARP Trace] HTTP Web Id: " + WarpUtils.getWebId(mContext.get()));
        WarpUtils.log("[WARP Trace] HTTP API Key: " + WarplyProperty.getAppUuid(mContext.get()));
        WarpUtils.verbose("[WARP Trace] HTTP " + methodStringed + " Request URL: " + url);
        if (json != null) try {
            WarpUtils.verbose("[WARP Trace] Request: " + json.toString(2));
        } catch (JSONException jsonException) {
            WarpUtils.warn("[WARP Trace] Failed conversting JSON to string", jsonException);
        }
        WarpUtils.log("**********************************************************");
        final WarplyJsonObjectRequest request = new WarplyJsonObjectRequest(method, url, json, transformer, transformer);
        request.setTag(isPushType ? "true" : loyaltyExchangeTag);
        mRequestQueue.add(request);
    }

    /**
     * Splits the array by the first matching key: inapp_analytics to the analytics URL,
     * device_info or application_data to the info URL, and the rest to url. Up to three requests
     * share one transformer, so the callback can be called once for each.
     */
    private void requestToServerInternal(int method, String url, JSONArray json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        final VolleyTransformer transformer = new VolleyTransformer(callback);
        String methodStringed = null;
        switch (method) {
            case Request.Method.PUT:
                methodStringed = "PUT";
                break;
            case Request.Method.POST:
                methodStringed = "POST";
                break;
            case Request.Method.GET:
                methodStringed = "GET";
                break;
            case Request.Method.DELETE:
                methodStringed = "DELETE";
                break;
        }

        WarpUtils.log("************* WARPLY " + methodStringed + " Context ********************");
        WarpUtils.log("[WARP Trace] HTTP Web Id: " + WarpUtils.getWebId(mContext.get()));
        WarpUtils.log("[WARP Trace] HTTP API Key: " + WarplyProperty.getAppUuid(mContext.get()));
        WarpUtils.verbose("[WARP Trace] HTTP " + methodStringed + " Request URL: " + url);
        if (json != null) try {
            WarpUtils.verbose("[WARP Trace] Request: " + json.toString(2));
        } catch (JSONException jsonException) {
            WarpUtils.warn("[WARP Trace] Failed conversting JSON to string", jsonException);
        }

        if (json != null) {
            JSONArray inAppJsonObjects = new JSONArray();
            JSONArray infoJsonObjects = new JSONArray();
            JSONArray context = new JSONArray();
            if (json.length() > 0) {
                for (int i = 0; i < json.length(); i++) {
                    // Elements that are not JSON objects are dropped by optJSONObject and are sent
                    // nowhere.
                    JSONObject jsonObject = json.optJSONObject(i);
                    if (jsonObject != null) {
                        if (jsonObject.has("inapp_analytics")) {
                            inAppJsonObjects.put(jsonObject);
                        } else if (jsonObject.has("device_info") || jsonObject.has("application_data")) {
                            infoJsonObjects.put(jsonObject);
                        } else {
                            context.put(jsonObject);
                        }
                    }
                }
            }

            // For example, [{"inapp_analytics":…},{"device_info":…},{"offers":…}] sends three
            // POSTs, one to each endpoint. An empty array sends nothing and never calls back.
            if (inAppJsonObjects.length() > 0) {
                String inAppUrl = WarplyProperty.getBaseUrl(mContext.get()) + "/api/async/analytics/" +
                        WarplyProperty.getAppUuid(mContext.get()) + "/";
                WarplyJsonArrayRequest request = new WarplyJsonArrayRequest(method, inAppUrl, inAppJsonObjects, transformer, transformer);
                request.setTag(loyaltyExchangeTag);
                mRequestQueue.add(request);
            }
            if (infoJsonObjects.length() > 0) {
                String infoUrl = WarplyProperty.getBaseUrl(mContext.get()) + "/api/async/info/" +
                        WarplyProperty.getAppUuid(mContext.get()) +
                        "/";
                WarplyJsonArrayRequest request = new WarplyJsonArrayRequest(method, infoUrl, infoJsonObjects, transformer, transformer);
                request.setTag(loyaltyExchangeTag);
                mRequestQueue.add(request);
            }
            if (context.length() > 0) {
                WarplyJsonArrayRequest request = new WarplyJsonArrayRequest(method, url, context, transformer, transformer);
                request.setTag(loyaltyExchangeTag);
                mRequestQueue.add(request);
            }
        }
    }

    /**
     * POSTs an object body to the bare context URL, with no hourly limit.
     */
    private void postToServerInternal(JSONObject json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        requestToServerInternal(Request.Method.POST, buildWarplyRequestUrl(null), json, callback, loyaltyExchangeTag);
    }

    private void postToServerInternal(boolean isOTPRequest, String method, JSONObject json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        // register, change_password, password_reset and generate use the user base URL;
        // "campaigns" goes to the context URL and any other method to buildWarplyAuthRequestUrl.
        // method must be non-null.
        boolean isContext = !method.equals("register") && !method.equals("change_password") && !method.equals("password_reset") && !method.equals("generate");
        String url = isContext ? (method.equals("campaigns") ? buildWarplyRequestUrl(null) : buildWarplyAuthRequestUrl(method, false)) : buildWarplyAuthRequestUrl(method, true);
        requestToServerInternal(Request.Method.POST, url, json, callback, loyaltyExchangeTag, isOTPRequest);
    }

    /**
     * Posts a queued batch. The downstream array overload picks the final endpoint for each group
     * of items.
     */
    private void postToServerInternal(String path, JSONArray json, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        String contextURL = buildWarplyRequestUrl(path);
        JSONArray inAppJsonObjects = new JSONArray();
        JSONArray infoJsonObjects = new JSONArray();
        JSONArray context = new JSONArray();
        if (json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);
                if (jsonObject != null) {
                    if (jsonObject.has("inapp_analytics")) {
                        inAppJsonObjects.put(jsonObject);
                    } else if (jsonObject.has("device_info") || jsonObject.has("application_data")) {
                        infoJsonObjects.put(jsonObject);
                    } else {
                        context.put(jsonObject);
                    }
                }
            }
        }

        // The URL falls through by priority: context when plain items exist, else info when info
        // items exist, else analytics when in-app items exist, else the context URL.
        String inAppURL = inAppJsonObjects.length() > 0 ? WarplyProperty.getBaseUrl(mContext.get()) + "/api/async/analytics/" +
                WarplyProperty.getAppUuid(mContext.get()) + "/" : contextURL;
        String infoURL = infoJsonObjects.length() > 0 ? WarplyProperty.getBaseUrl(mContext.get()) + "/api/async/info/" +
                WarplyProperty.getAppUuid(mContext.get()) +
                "/" : inAppURL;
        String finalURL = context.length() > 0 ? buildWarplyRequestUrl(path) : infoURL;
        requestToServerInternal(Request.Method.POST, finalURL, json, callback, loyaltyExchangeTag);
    }

    /**
     * All callers pass a null body; path, when given, becomes the ?path= query.
     */
    private void getFromServerInternal(JSONObject json, String path, CallbackReceiver<JSONObject> callback, Object loyaltyExchangeTag) {
        String finalURL = buildWarplyRequestUrl(path);
        // Requests go out only on the first call ever (stored time 0) or when more than one hour
        // (3,600,000 ms) has passed since the last one. A call inside the window sends nothing and
        // its callback hears RESULT_CODE_UNKNOWN. The timestamp is stored before the request is
        // queued, so a request that fails still starts a new hour.
        if ((WarpUtils.getCurrentTimeMillis(mContext.get()) == 0) || (WarpUtils.getCurrentTimeMillis(mContext.get()) > 0) && ((System.currentTimeMillis()) > (WarpUtils.getCurrentTimeMillis(mContext.get()) + 3600000))) {  // (3600000 msec = 1 hour)
            WarpUtils.setCurrentTimeMillis(mContext.get(), System.currentTimeMillis());
            requestToServerInternal(Request.Method.GET, finalURL, json, callback, loyaltyExchangeTag);
        } else if (callback != null) {
            callback.onFailure(WarpConstants.RESULT_CODE_UNKNOWN);
        }
    }

    private void registerToServerInternal() {
        // The URL is fixed before collection starts, because the collector answers later on its
        // own callback.
        final String url = WarplyProperty.getBaseUrl(mContext.get()) + "/api/mobile/v2/" + WarplyProperty.getAppUuid(mContext.get()) + "/register/";
        WarplyDeviceInfoCollector warplyDeviceInfoCollector = new WarplyDeviceInfoCollector(mContext.get());
        warplyDeviceInfoCollector.getRegistrationParams(new SimpleCallbackReceiver<JSONObject>() {
            @Override
            public void onResult(JSONObject result, int errorCode) {
                super.onResult(result, errorCode);
                // The collected params are POSTed whatever errorCode the collector reported.
                requestToServerInternal(Request.Method.POST, url, result, mRegistrationCallBackReceiver, null);
            }
        });
    }

    /**
     * Handles the register answer. Only a reply holding a "context" object changes state; any
     * success, including one without it, releases the lock.
     */
    private CallbackReceiver<JSONObject> mRegistrationCallBackReceiver = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            final JSONObject response = jsonObject.optJSONObject("context");
            if (response != null) {
                // The stored last device and application data are cleared, so the info posted
                // below is compared against a fresh baseline.
                WarpUtils.setLastDeviceInfo(mContext.get(), "");
                WarpUtils.setLastApplicationData(mContext.get(), "");
                WarpUtils.setLastApplicationUUID(mContext.get(), WarplyProperty.getAppUuid(mContext.get()));
                // All three queues are emptied before the new web id is stored, so no row queued
                // under the old identity is sent under the new one.
                WarplyDBHelper.getInstance(mContext.get()).deleteAllRequests();
                WarplyDBHelper.getInstance(mContext.get()).deleteAllPushRequests();
                WarplyDBHelper.getInstance(mContext.get()).deleteAllPushAckRequests();
                // A missing web_id or api_key is stored as the empty string.
                final String webId = response.optString("web_id", "");
                WarpUtils.setWebId(mContext.get(), webId);
                final String apiKey = response.optString("api_key", "");
                WarpUtils.setApiKey(mContext.get(), apiKey);
                WarpUtils.log("************* WARPLY Registration ********************");
                WarpUtils.log("[WARPLY Registration] URL: " + WarplyProperty.getBaseUrl(mContext.get()));
                WarpUtils.log("[WARPLY Registration] WEB_ID: " + webId);
                try {
                    // The api key is left out of the logged response
                    JSONObject loggedResponse = new JSONObject(response.toString());
                    loggedResponse.remove("api_key");
                    WarpUtils.log("[WARPLY Registration] Response: " + loggedResponse.toString(2));
                } catch (JSONException e) {
                    WarpUtils.warn("[WARP Trace] Failed converting JSON to string", e);
                }
                WarpUtils.log("******************************************************");

                if (mRegistrationListener != null)
                    mRegistrationListener.onSuccess(WarpConstants.ServiceRegistrationCallback.REGISTERED_WARPLY);
                // Queued only after the new identity is stored. postDeviceInfoData runs
                // asynchronously after this.
                postApplicationData(true);
                postDeviceInfoData();
            }
            // A success without "context" leaves the device unregistered, so the next
            // registerWarply or init tries again.
            releaseRegisterLock();
        }

        @Override
        public void onFailure(int errorCode) {
            WarpUtils.log("************* WARPLY Registration ********************");
            WarpUtils.log("[WARP Registration] Error: " + String.valueOf(errorCode));
            WarpUtils.log("******************************************************");
            // The listener hears every failure, including one that is about to be retried.
            if (mRegistrationListener != null) mRegistrationListener.onFailure(errorCode);
            // Error code 3 retries once with a GET to the same register URL, reusing this receiver,
            // and the lock stays held until that answers.
            if (errorCode == 3 && !mRegistrationRetried) {
                // The retry flag is set before the GET is sent, so a second failure takes the else
                // branch and releases the lock.
                mRegistrationRetried = true;
                String url = WarplyProperty.getBaseUrl(mContext.get()) + "/api/mobile/v2/" + WarplyProperty.getAppUuid(mContext.get()) + "/register/";
                requestToServerInternal(Request.Method.GET, url, (JSONObject) null, mRegistrationCallBackReceiver, null);
            } else {
                releaseRegisterLock();
            }
        }
    };

    /**
     * The result is the base URL + /api/mobile/v2/{uuid}/context/, plus ?path=p when a path is
     * given. For example, "offers" gives .../context/?path=offers; path is appended without
     * encoding.
     */
    private String buildWarplyRequestUrl(String path) {
        StringBuilder builder = new StringBuilder(WarplyProperty.getBaseUrl(mContext.get()) + "/api/mobile/v2/");
        builder.append(WarplyProperty.getAppUuid(mContext.get()));
        builder.append("/");
        builder.append("context");
        builder.append("/");
        if (path != null) {
            builder.append("?path=").append(path);
        }
        return builder.toString();
    }

    private String buildWarplyAuthRequestUrl(String method, boolean isUserRequest) {
        StringBuilder builder;
        // For example, a user request with "generate" gives base/user/{uuid}/otp/generate,
        // "handle_image" gives base/api/{uuid}/handle_image, and other methods give
        // base/oauth/{uuid}/{method}.
        if (isUserRequest) {
            builder = new StringBuilder(WarplyProperty.getBaseUrl(mContext.get()) + "/user/");
        } else if (method.equals("handle_image")) {
            builder = new StringBuilder(WarplyProperty.getBaseUrl(mContext.get()) + "/api/");
        } else if (method.equals("verify")) {
            builder = new StringBuilder(WarplyProperty.getBaseUrl(mContext.get()) + "/partners/gapp/verify");
        } else {
            builder = new StringBuilder(WarplyProperty.getBaseUrl(mContext.get()) + "/oauth/");
        }

        // "verify" keeps its fixed URL with no UUID or method suffix.
        if (method != null && !method.equals("verify")) {
            builder.append(WarplyProperty.getAppUuid(mContext.get()));
            builder.append("/");
            if (method.equals("generate")) builder.append("otp/");
            builder.append(method);
        }
        return builder.toString();
    }

    public static void showInAppCampaign(Context context, String inAppCategoryId) {
        // The id must contain a colon, because index 1 is read. For example, "inapp:home" gives
        // "home", and an id with no colon throws.
        String[] idParts = inAppCategoryId.split(":");
        String categoryId = idParts[1];
        CampaignList inAppCampaignList = new CampaignList();
        if (INSTANCE.getInAppCampaigns() != null && INSTANCE.getInAppCampaigns().size() > 0) {
            for (Campaign campaign : INSTANCE.getInAppCampaigns()) {
                // A campaign passes if its category is exactly "all" or equals the id's category
                // ignoring case, and only campaigns marked to show are kept.
                if (!campaign.getOfferCategory().equals("all") && !campaign.getOfferCategory().equalsIgnoreCase(categoryId))
                    continue;
                if (campaign.isShow())
                    inAppCampaignList.add(campaign);
            }
            Collections.sort(inAppCampaignList, new Comparator<Campaign>() {
                @Override
                public int compare(Campaign offer1, Campaign offer2) {
                    // offer2 is compared with offer1, so the sort is descending. For example,
                    // sortings 5 and 9 put 9 first, and that campaign is the only one shown.
                    return Integer.valueOf(offer2.getSorting()).
                            compareTo(offer1.getSorting());
                }
            });
            Log.v("SORTED ", "SUCCESS");
            if (inAppCampaignList.size() > 0) {
                Campaign inAppCampaign = inAppCampaignList.get(0);
                // Shown only when getActions is null. Action 0 passes true and action 1 passes
                // false to the dialog; any other action shows nothing.
                if (inAppCampaign.getActions() == null) {
                    if (inAppCampaign.getAction() == 0) {
                        InAppDialog.showDefaultInAppDialog(context, inAppCampaign, true, 0);
                    } else if (inAppCampaign.getAction() == 1) {
                        InAppDialog.showDefaultInAppDialog(context, inAppCampaign, false, 0);
                    }
                }
            }
        }
    }

    //Requests a single offer from the given url
    public void getSingleCampaign(JSONObject requestBody, String url, CallbackReceiver<JSONObject> callbackReceiver, Object loyaltyExchangeTag) {
        // Uses requestToServerInternalNew, so it skips the hourly limit of getFromServerInternal
        // and throws when not initialized.
        requestToServerInternalNew(Request.Method.GET, url, requestBody, callbackReceiver, loyaltyExchangeTag);
    }
}
