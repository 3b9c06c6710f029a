/*
 * A list of Campaign entries parsed from an offers response, tagged with the signature of the
 * request that produced it. CampaignsHook builds it only when the status is success.
 * getUnreadCampaignsCount counts the offers flagged is_new.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignList extends ArrayList<Campaign> {
    private static final long serialVersionUID = 5409836217430125183L;
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "MAPP_OFFERS";
    private String mRequestSignature;

    /**
     * Empty list with an empty signature rather than null.
     */
    public CampaignList() {
        mRequestSignature = "";
    }

    /**
     * Reads the offers array json.context.MAPP_OFFERS. A missing level gives an empty list that
     * keeps the signature.
     */
    public CampaignList(JSONObject json, String signature) {
        mRequestSignature = signature;
        JSONObject contextObject = json.optJSONObject(JSON_KEY_CONTEXT);
        if (contextObject == null) return;
        JSONArray offersArray = contextObject.optJSONArray(JSON_KEY_MAPP);
        if (offersArray == null) return;
        // The length is read once. Entries that are not objects are skipped, so the list can be
        // shorter than the array; for example, [{...}, 5] gives one Campaign.
        for (int i = 0, l = offersArray.length(); i < l; i++) {
            JSONObject offer = offersArray.optJSONObject(i);
            if (offer != null) add(new Campaign(offer));
        }
    }

    public String getRequestSignature() {
        return mRequestSignature;
    }

    /**
     * Walks the list on each call. For example, offers with is_new true, false, true give 2.
     */
    public int getUnreadCampaignsCount() {
        int count = 0;
        for (Campaign campaign : this) {
            if (campaign.isNew()) count++;
        }
        return count;
    }
}
