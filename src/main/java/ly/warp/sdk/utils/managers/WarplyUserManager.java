/*
 * Keeps the user's tags in a private preference set and merges each added batch into it. Only the
 * new batch is queued as forced microapp data, while rewriteTags resends the whole stored set.
 * Both methods do nothing while the server has user tagging switched off, so tags added then are
 * neither stored nor sent.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's tags. Added tags are kept on the device and sent to the server as
 * {"tags": {"action": "add_tags", "tags": [...]}}; when the server preferences arrive the whole
 * kept set is sent again.
 */
public class WarplyUserManager {

    private static final String PREFERENCES_NAME = "ly.warp.sdk.user_tags";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_ACTION = "action";

    public static void addTags(String[] tags) {
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)) return;
        SharedPreferences preferences = getPreferences();
        // Copied because the set that getStringSet returns must not be modified; duplicates
        // collapse, so re-adding a tag leaves the stored set unchanged but still sends it.
        Set<String> keptTags = new HashSet<>(preferences.getStringSet(KEY_TAGS, new HashSet<String>()));
        keptTags.addAll(Arrays.asList(tags));
        preferences.edit().putStringSet(KEY_TAGS, keptTags).apply();
        sendTags(tags);
    }

    public static void rewriteTags() {
        if (!WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.USER_TAGGING)) return;
        Set<String> keptTags = getPreferences().getStringSet(KEY_TAGS, new HashSet<String>());
        // An empty stored set sends nothing at all.
        if (!keptTags.isEmpty()) sendTags(keptTags.toArray(new String[0]));
    }

    private static SharedPreferences getPreferences() {
        return Warply.getWarplyContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void sendTags(String[] tags) {
        JSONObject tagsJson = new JSONObject();
        try {
            tagsJson.put(KEY_ACTION, WarpConstants.MICROAPP_USER_TAG_ADD_ACTION);
            tagsJson.put(KEY_TAGS, new JSONArray(Arrays.asList(tags)));
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Tags request not created", e);
            return;
        }
        // true queues the data as forced, so it goes out without waiting for a full queue.
        Warply.postMicroappData(WarpConstants.MICROAPP_USER_TAG, tagsJson, true);
    }
}
