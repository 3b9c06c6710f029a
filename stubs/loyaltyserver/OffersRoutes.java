// Stand-in for the loyalty server's offers (part of stubs/loyaltyserver/LoyaltyServer): the "offers"
// microapp of the context POST, answered from seed.json's "offers" (the inbox and the in-app
// campaigns, and their counts), and each campaign's session page, which records the web id it was
// asked with.
package loyaltyserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OffersRoutes {
    /** The campaigns, as seed.json gives them; "inapp" tells the in-app ones from the inbox. */
    public final JSONArray campaigns;
    /** The web-id header of each session page request, in order ("" when it had none). */
    public final List<String> pageWebIds = new ArrayList<>();

    private OffersRoutes(JSONObject seed) throws Exception {
        campaigns = new JSONArray(seed.getJSONArray("offers").toString());
    }

    static OffersRoutes install(LoyaltyServer s) throws Exception {
        OffersRoutes o = new OffersRoutes(s.seed);
        s.devices.microapps.put("offers", o::offers);
        s.route("GET", "/api/session/([^/]+)", o::page);
        return o;
    }

    private List<JSONObject> campaigns(boolean inApp) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (campaign.optBoolean("inapp") == inApp) list.add(campaign);
        }
        return list;
    }

    /** {"offers": {"action": "retrieve" | "retrieve_inapp" | "offer_status"}} */
    private LoyaltyServer.Reply offers(LoyaltyServer.Call call) throws Exception {
        String action = call.json().getJSONObject("offers").optString("action");
        Object answer;
        if (action.equals("retrieve") || action.equals("retrieve_inapp")) {
            answer = new JSONArray(campaigns(action.equals("retrieve_inapp")));
        } else if (action.equals("offer_status")) {
            List<JSONObject> inbox = campaigns(false);
            int unread = 0;
            for (JSONObject campaign : inbox) if (campaign.optBoolean("is_new")) unread++;
            answer = new JSONObject().put("total", inbox.size()).put("unread", unread);
        } else {
            return LoyaltyServer.Reply.json(400, new JSONObject().put("status", 7));
        }
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1)
                .put("context", new JSONObject().put("MAPP_OFFERS", answer)));
    }

    /** A small page naming the campaign of this session id. */
    private LoyaltyServer.Reply page(LoyaltyServer.Call call) throws Exception {
        String session = call.path.group(1);
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (!campaign.getString("session_uuid").equals(session)) continue;
            String webId = call.header("loyalty-web-id");
            pageWebIds.add(webId != null ? webId : "");
            return new LoyaltyServer.Reply(200, "text/html",
                    "<html><body><h1>" + campaign.getString("title") + "</h1></body></html>");
        }
        return null;
    }
}
