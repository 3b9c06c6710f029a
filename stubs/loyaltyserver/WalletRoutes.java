// Stand-in for the loyalty server's authenticated "context" microapps of a user's wallet (the real
// server can't be had here): cards, addresses, coupons, transactions and points, kept per user in
// memory, and the campaigns personalized for a user. Coupon sets, products and campaigns ("offers")
// come from seed.json; AccountRoutes checks the user's token first.
package loyaltyserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

class WalletRoutes {
    private final JSONObject seed;

    WalletRoutes(AccountRoutes accounts) {
        this.seed = accounts.server.seed;
    }

    /** Gives a new user an empty wallet and the welcome points. */
    static void open(JSONObject user, int welcomePoints) throws Exception {
        for (String key : new String[]{"cards", "addresses", "coupons", "transactions", "points"})
            user.put(key, new JSONArray());
        user.put("balance", 0);
        if (welcomePoints > 0) addPoints(user, welcomePoints, "welcome");
    }

    /** Answers one microapp of an authenticated context POST ({microapp: {"action": ...}}). */
    LoyaltyServer.Reply context(JSONObject user, JSONObject body) throws Exception {
        String microapp = body.keys().hasNext() ? body.keys().next() : "";
        JSONObject request = body.optJSONObject(microapp);
        String action = request == null ? "" : request.optString("action");
        switch (microapp + ":" + action) {
            case "cards:add_card": {
                String number = request.optString("number");
                if (number.length() < 4) return AccountRoutes.status(2);
                return added(user, "cards", new JSONObject().put("card_id", UUID.randomUUID().toString())
                        .put("number", "**** " + number.substring(number.length() - 4))
                        .put("holder", request.optString("holder")).put("expiration", request.optString("expiration")));
            }
            case "cards:get_cards":
                return envelope("MAPP_CARDS", user.getJSONArray("cards"));
            case "cards:delete_card":
                return AccountRoutes.status(find(user, "cards", "card_id", request.optString("card_id"), true) != null ? 1 : 2);
            case "address:add":
                return added(user, "addresses", copyAddress(request, new JSONObject().put("address_id", UUID.randomUUID().toString())));
            case "address:get":
                return envelope("MAPP_ADDRESS", user.getJSONArray("addresses"));
            case "address:edit": {
                JSONObject address = find(user, "addresses", "address_id", request.optString("address_id"), false);
                if (address == null) return AccountRoutes.status(2);
                return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", copyAddress(request, address)));
            }
            case "address:delete":
                return AccountRoutes.status(find(user, "addresses", "address_id", request.optString("address_id"), true) != null ? 1 : 2);
            case "coupon:user_coupons":
                return envelope("MAPP_COUPON", user.getJSONArray("coupons"));
            case "coupon:redeem": {
                JSONObject set = byUuid(seed.getJSONArray("couponsets"), request.optString("couponset"));
                if (set == null || !spend(user, set.getInt("points"), set.getString("name"))) return AccountRoutes.status(2);
                JSONObject coupon = new JSONObject().put("coupon", UUID.randomUUID().toString().substring(0, 8).toUpperCase())
                        .put("couponset", set.getString("uuid")).put("name", set.getString("name")).put("status", 1);
                user.getJSONArray("coupons").put(coupon);
                addTransaction(user, "coupon", set, coupon.getString("coupon"));
                return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", coupon));
            }
            case "coupon:validate": {
                JSONObject coupon = find(user, "coupons", "coupon", request.optString("coupon"), false);
                return coupon == null ? LoyaltyServer.Reply.ok(new JSONObject().put("status", 2).put("msg", "unknown coupon"))
                        : LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", coupon));
            }
            case "transactions:redeem_product": {
                JSONObject product = byUuid(seed.getJSONArray("products"), request.optString("product_id"));
                if (product == null || !spend(user, product.getInt("points"), product.getString("name")))
                    return AccountRoutes.status(2);
                return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", addTransaction(user, "product", product, null)));
            }
            case "transactions:history":
                return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", user.getJSONArray("transactions")));
            case "points:history":
                return envelope("MAPP_POINTS", user.getJSONArray("points"));
            default:
                return LoyaltyServer.Reply.ok(new JSONObject().put("status", 2).put("msg", "unknown action " + microapp + ":" + action));
        }
    }

    /** The seed's campaigns ("offers") that the user's points reach (a campaign's "min_points", 0 if none). */
    LoyaltyServer.Reply personalizedCampaigns(JSONObject user) throws Exception {
        JSONArray campaigns = seed.getJSONArray("offers"), result = new JSONArray();
        for (int i = 0; i < campaigns.length(); i++)
            if (campaigns.getJSONObject(i).optInt("min_points") <= user.getInt("balance")) result.put(campaigns.get(i));
        return envelope("MAPP_CAMPAIGNS", result);
    }

    private static LoyaltyServer.Reply envelope(String mapp, JSONArray result) throws Exception {
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1)
                .put("context", new JSONObject().put(mapp, new JSONObject().put("result", result))));
    }

    private static LoyaltyServer.Reply added(JSONObject user, String list, JSONObject item) throws Exception {
        user.getJSONArray(list).put(item);
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", item));
    }

    private static JSONObject copyAddress(JSONObject from, JSONObject to) throws Exception {
        for (String key : new String[]{"friendly_name", "address", "city"})
            if (from.has(key)) to.put(key, from.get(key));
        return to;
    }

    /** The item of the user's list whose key has the value; removed from the list when remove is set. */
    private static JSONObject find(JSONObject user, String list, String key, String value, boolean remove) throws Exception {
        JSONArray items = user.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return remove ? (JSONObject) items.remove(i) : items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject byUuid(JSONArray items, String uuid) throws Exception {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("uuid").equals(uuid)) return items.getJSONObject(i);
        return null;
    }

    /** Takes the points from the user's balance; false when the balance is short. */
    private static boolean spend(JSONObject user, int points, String description) throws Exception {
        if (user.getInt("balance") < points) return false;
        addPoints(user, -points, description);
        return true;
    }

    private static void addPoints(JSONObject user, int points, String description) throws Exception {
        user.put("balance", user.getInt("balance") + points);
        user.getJSONArray("points").put(new JSONObject().put("points", points).put("description", description)
                .put("balance", user.getInt("balance")).put("date", System.currentTimeMillis()));
    }

    private static JSONObject addTransaction(JSONObject user, String type, JSONObject item, String coupon) throws Exception {
        JSONObject transaction = new JSONObject().put("transaction_id", UUID.randomUUID().toString()).put("type", type)
                .put("uuid", item.getString("uuid")).put("name", item.getString("name")).put("points", item.getInt("points"))
                .putOpt("coupon", coupon).put("date", System.currentTimeMillis());
        user.getJSONArray("transactions").put(transaction);
        return transaction;
    }
}
