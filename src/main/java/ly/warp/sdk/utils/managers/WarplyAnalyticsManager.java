package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events under "inapp_analytics"; Warply sends them to the analytics endpoint.
 * An event is {"page_id": category, "event_id": action, "action_metadata": params}. Urgent events
 * are queued as forced, so they go out at once; the others wait for a full queue.
 */
public class WarplyAnalyticsManager {

    private static final String KEY_PAGE_ID = "page_id";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_ACTION_METADATA = "action_metadata";

    private static final String EVENT_APP_STARTED = "app_started";
    private static final String EVENT_APP_FOREGROUND = "app_foreground";
    private static final String EVENT_APP_BACKGROUND = "app_background";
    private static final String PAGE_PUSH = "NB_PUSH";
    private static final String EVENT_PUSH_RECEIVED = "NB_PUSH_RECEIVED";
    private static final String KEY_SESSION_UUID = "session_uuid";

    public static void logEvent(String category, String action, JSONObject params) {
        // While CUSTOM_ANALYTICS is off, events are dropped, not held. The switch is checked per
        // call, so turning it back on affects only later events.
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) return;
        queueEvent(category, action, params, false);
    }

    public static void logUrgentEvent(String category, String action, JSONObject params) {
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) return;
        // Urgent becomes the forced flag, so this event also sends whatever is already queued.
        queueEvent(category, action, params, true);
    }

    /**
     * The app has started.
     */
    public static void logAppLifeCycleEvent() {
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.LIFECYCLE_ANALYTICS)) return;
        // With null params, putOpt leaves action_metadata out of the event entirely.
        queueEvent(WarpConstants.MICROAPP_APPLICATION_PAGE_ID, EVENT_APP_STARTED, null, false);
    }

    /**
     * The app has come to the foreground (true) or gone to the background (false).
     */
    public static void logAppLifeCycleEvent(boolean foreground) {
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.LIFECYCLE_ANALYTICS)) return;
        queueEvent(WarpConstants.MICROAPP_APPLICATION_PAGE_ID, foreground ? EVENT_APP_FOREGROUND : EVENT_APP_BACKGROUND, null, false);
    }

    /**
     * A push message has arrived: the event waits in the push queue, which PushEventsWorkerService
     * sends.
     */
    public static void logUserReceivedPush(PushCampaign pushCampaign) {
        // No microapp switch is checked here. The event goes to the push queue through
        // postMicroappPush, not to the analytics queue.
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_PAGE_ID, PAGE_PUSH);
            event.put(KEY_EVENT_ID, EVENT_PUSH_RECEIVED);
            // org.json's put removes the key for a null value. A campaign without a session UUID
            // therefore gives an empty action_metadata object.
            event.put(KEY_ACTION_METADATA, new JSONObject().put(KEY_SESSION_UUID, pushCampaign.getSessionUUID()));
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Analytics event not created", e);
            return;
        }
        Warply.postMicroappPush(WarpConstants.MICROAPP_INAPP_ANALYTICS, event, false);
    }

    private static void queueEvent(String category, String action, JSONObject params, boolean urgent) {
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_PAGE_ID, category);
            event.put(KEY_EVENT_ID, action);
            // putOpt skips null, so an event without params has no action_metadata key.
            event.putOpt(KEY_ACTION_METADATA, params);
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Analytics event not created", e);
            return;
        }
        Warply.postMicroappData(WarpConstants.MICROAPP_INAPP_ANALYTICS, event, urgent);
    }
}
