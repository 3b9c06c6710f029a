/*
 * Reads both counts once, at construction, and holds them unchanged; json itself must not be null.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The offers' counts from the "offer_status" answer, json.context.MAPP_OFFERS.
 */
public class InboxStats {

    private final int total;
    private final int unread;

    public InboxStats(JSONObject json) {
        JSONObject contextObject = json.optJSONObject("context");
        // A missing level (no context, no MAPP_OFFERS, no count key) yields 0, not an error, so an
        // empty answer gives total 0 and unread 0.
        JSONObject stats = contextObject != null ? contextObject.optJSONObject("MAPP_OFFERS") : null;
        total = stats != null ? stats.optInt("total", 0) : 0;
        unread = stats != null ? stats.optInt("unread", 0) : 0;
    }

    public int getTotal() {
        return total;
    }

    public int getUnread() {
        return unread;
    }
}
