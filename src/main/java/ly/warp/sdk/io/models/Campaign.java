/*
 * Holds one offer's fields, copied once in the constructor and read through getters. Missing or
 * mistyped keys fall back to empty text, 0 or false, so the constructor does not throw on partial
 * entries. isNew feeds CampaignList's unread count.
 */
package ly.warp.sdk.io.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One offer of the inbox, as the server sends it in context.MAPP_OFFERS.
 */
public class Campaign implements Serializable {
    private static final long serialVersionUID = 2913624381846107251L;

    private final String sessionUUID;
    private final String offerCategory;
    private final int sorting;
    private final boolean show;
    private final boolean isNew;
    private final int action;
    /** The actions list as JSON text, or null when the offer has none. */
    private final String actions;

    public Campaign(JSONObject json) {
        sessionUUID = json.optString("session_uuid", "");
        offerCategory = json.optString("offer_category", "");
        sorting = json.optInt("sorting", 0);
        show = json.optBoolean("show", false);
        isNew = json.optBoolean("is_new", false);
        // sorting and action take 0 when the key is absent or its value is not numeric.
        action = json.optInt("action", 0);
        // optJSONArray returns null when the key is missing or holds a non-array. For example,
        // "actions": "x" leaves actions null.
        JSONArray actionsArray = json.optJSONArray("actions");
        actions = actionsArray != null ? actionsArray.toString() : null;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public String getOfferCategory() {
        return offerCategory;
    }

    public int getSorting() {
        return sorting;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isNew() {
        return isNew;
    }

    public int getAction() {
        return action;
    }

    public String getActions() {
        return actions;
    }
}
