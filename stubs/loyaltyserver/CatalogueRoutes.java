// Stand-in for the loyalty server's catalogue (part of stubs/loyaltyserver/LoyaltyServer): the
// "products", "shops" (merchants and their categories), "content", "tags" (tags and tag categories),
// "coupon" (coupon sets) and "campaigns" microapps of the context POST, answered from seed.json
// ("campaigns" gives the campaigns of "offers"), and the "contact" microapp, whose contacts it keeps.
package loyaltyserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CatalogueRoutes {
    /** The contacts received through the "contact" microapp, in order. */
    public final List<JSONObject> contacts = new ArrayList<>();
    private final JSONObject seed;

    private CatalogueRoutes(JSONObject seed) {
        this.seed = seed;
    }

    static CatalogueRoutes install(LoyaltyServer s) {
        CatalogueRoutes c = new CatalogueRoutes(s.seed);
        for (String microapp : new String[]{"products", "shops", "content", "tags", "coupon", "campaigns", "contact"}) {
            s.devices.microapps.put(microapp, call -> c.answer(microapp, call.json().getJSONObject(microapp)));
        }
        return c;
    }

    /**
     * {microapp: {"action": ...}} gets {"status":1,"context":{envelope:{"result":[...]}}}, the
     * envelope the SDK's list of that microapp reads; an action the microapp doesn't know is refused.
     */
    private LoyaltyServer.Reply answer(String microapp, JSONObject body) throws Exception {
        String action = body.optString("action");
        switch (microapp + ":" + action) {
            case "products:retrieve":
                return envelope("MAPP_PRODUCTS", seed.getJSONArray("products"));
            case "shops:retrieve":
                return envelope("MAPP_SHOPS", inDefaultLanguage(seed.getJSONArray("merchants")));
            case "shops:retrieve_multilingual":
                return envelope("MAPP_SHOPS", seed.getJSONArray("merchants"));
            case "shops:retrieve_categories":
                return envelope("MAPP_SHOPS", seed.getJSONArray("merchant_categories"));
            case "content:retrieve":
                return envelope("MAPP_CONTENT", seed.getJSONArray("content"));
            case "tags:get_tags":
                return envelope("USER_TAGGING_MA", seed.getJSONArray("tags"));
            case "tags:get_tag_categories":
                return envelope("USER_TAGGING_MA", seed.getJSONArray("tag_categories"));
            case "coupon:retrieve":
                return envelope("MAPP_COUPON", seed.getJSONArray("couponsets"));
            case "campaigns:retrieve":
                return envelope("MAPP_CAMPAIGNS", seed.getJSONArray("offers"));
        }
        if (microapp.equals("contact") && !body.optString("email").isEmpty()) {
            contacts.add(body);
            return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1));
        }
        return LoyaltyServer.Reply.json(400, new JSONObject().put("status", 7));
    }

    private static LoyaltyServer.Reply envelope(String mapp, JSONArray result) throws Exception {
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1)
                .put("context", new JSONObject().put(mapp, new JSONObject().put("result", result))));
    }

    /** The seed keeps each text in every language as {"en": ..., "ar": ...}; a plain request gets "en". */
    private static JSONArray inDefaultLanguage(JSONArray items) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            for (Iterator<String> keys = items.getJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject texts = item.optJSONObject(key);
                if (texts != null && texts.has("en")) item.put(key, texts.getString("en"));
            }
            out.put(item);
        }
        return out;
    }
}
