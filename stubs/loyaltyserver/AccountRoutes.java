// Stand-in for the loyalty server's account area (the real one can't be had here): users and their
// passwords, OAuth-style clients, authorization codes and tokens with an expiry, password reset and
// one-time codes, partner tickets, and each user's profile and photo. The codes that the real server
// would send by email or SMS are kept in an outbox that tests read. The authenticated "context"
// microapps of a user's wallet are answered by WalletRoutes.
package loyaltyserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AccountRoutes {
    static final long TOKEN_LIFETIME = 60 * 60 * 1000;
    /** Status of a wrong password, code or one-time password (WarpConstants' authorisation failure). */
    static final int AUTHORISATION_FAILED = 10;

    /** The accounts of the server started last. */
    private static AccountRoutes current;

    final LoyaltyServer server;
    /** User id to user: "password", "profile" (a JSON object with the photo) and the wallet (WalletRoutes). */
    final Map<String, JSONObject> users = new HashMap<>();
    /** Client id to {secret, user id}. */
    private final Map<String, String[]> clients = new HashMap<>();
    /** Authorization code to {client id, user id}. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    /** User id, or "otp:" and a phone number, to the last code sent there. */
    private final Map<String, String> outbox = new HashMap<>();
    /** Partner ticket to user id. */
    private final Map<String, String> tickets = new HashMap<>();
    private final Random random = new Random();

    private static class Token {
        final String user, client;
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME;

        Token(String user, String client) {
            this.user = user;
            this.client = client;
        }

        boolean valid() {
            return System.currentTimeMillis() < expiry;
        }
    }

    private AccountRoutes(LoyaltyServer server) {
        this.server = server;
    }

    static void install(LoyaltyServer s) {
        AccountRoutes a = current = new AccountRoutes(s);
        WalletRoutes wallet = new WalletRoutes(a);
        s.route("POST", "/user/[^/]+/register", a::register);
        s.route("POST", "/oauth/[^/]+/login", c -> {
            JSONObject user = a.checkPassword(c.json());
            return user == null ? status(AUTHORISATION_FAILED) : LoyaltyServer.Reply.ok(a.newClient(c.json().getString("id")));
        });
        s.route("POST", "/oauth/[^/]+/web_authorize", a::authorize);
        s.route("POST", "/oauth/[^/]+/token", a::token);
        s.route("POST", "/user/[^/]+/change_password", c -> {
            String id = a.bearerUser(c);
            if (id == null) return unauthorized();
            JSONObject user = a.users.get(id);
            if (!user.getString("password").equals(c.json().optString("old_password"))) return status(AUTHORISATION_FAILED);
            user.put("password", c.json().getString("new_password"));
            return status(1);
        });
        s.route("POST", "/user/[^/]+/password_reset", a::passwordReset);
        s.route("POST", "/user/[^/]+/otp/generate", c -> {
            String msisdn = c.json().optString("msisdn");
            if (msisdn.isEmpty()) return status(2);
            a.outbox.put("otp:" + msisdn, a.newCode());
            return status(1);
        });
        s.route("POST", "/oauth/[^/]+/validate", c -> {
            String key = "otp:" + c.json().optString("msisdn");
            String otp = a.outbox.get(key);
            if (otp == null || !otp.equals(c.json().optString("otp"))) return status(AUTHORISATION_FAILED);
            a.outbox.remove(key);
            return status(1);
        });
        s.route("POST", "/partners/gapp/verify", c -> {
            String id = a.tickets.remove(c.json().optString("ticket"));
            if (id == null) return LoyaltyServer.Reply.ok(new JSONObject().put("result", 2));
            JSONObject client = a.newClient(id);
            String[] tokens = a.newTokens(id, client.getString("client_id"));
            return LoyaltyServer.Reply.ok(new JSONObject().put("result", 1).put("tokens", new JSONObject()
                    .put("client_id", client.get("client_id")).put("client_secret", client.get("client_secret"))
                    .put("access_token", tokens[0]).put("refresh_token", tokens[1])));
        });
        s.route("POST", "/api/[^/]+/handle_image", c -> {
            Token t = a.accessTokens.get(c.json().optString("access_token"));
            if (t == null || !t.valid()) return unauthorized();
            // The photo is kept in the profile as a data URL of the Base64 image.
            String url = "data:image/jpeg;base64," + c.json().getString("image");
            a.users.get(t.user).getJSONObject("profile").put("image_url", url);
            return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", new JSONObject().put("image_url", url)));
        });
        s.route("POST", "/oauth/[^/]+/context", c -> {
            String id = a.bearerUser(c);
            if (id == null) return unauthorized();
            JSONObject consumer = c.json().optJSONObject("consumer_data");
            return consumer == null ? wallet.context(a.users.get(id), c.json()) : a.consumer(a.users.get(id), consumer);
        });
        s.route("POST", "/oauth/[^/]+/campaignsPersonalized", c -> {
            String id = a.bearerUser(c);
            return id == null ? unauthorized() : wallet.personalizedCampaigns(a.users.get(id));
        });
    }

    /** Ends the life of every access token, and with refreshToo of every refresh token too. */
    public static void expireTokens(boolean refreshToo) {
        for (Token t : current.accessTokens.values()) t.expiry = 0;
        if (refreshToo) for (Token t : current.refreshTokens.values()) t.expiry = 0;
    }

    /** The last code sent to a user id (password reset) or to "otp:" + a phone number. */
    public static String outbox(String to) {
        return current.outbox.get(to);
    }

    /** What a partner does: issues a single-use ticket for a user's session. */
    public static String issueTicket(String userId) {
        String ticket = UUID.randomUUID().toString();
        current.tickets.put(ticket, userId);
        return ticket;
    }

    static LoyaltyServer.Reply status(int status) throws Exception {
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", status));
    }

    static LoyaltyServer.Reply unauthorized() throws Exception {
        return LoyaltyServer.Reply.json(401, new JSONObject().put("status", 401).put("msg", "unauthorized"));
    }

    /** The user of the call's bearer token, or null for none, an unknown or an expired one. */
    private String bearerUser(LoyaltyServer.Call c) {
        String auth = c.header("Authorization");
        Token t = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
        return t != null && t.valid() ? t.user : null;
    }

    private JSONObject checkPassword(JSONObject body) throws Exception {
        JSONObject user = users.get(body.optString("id"));
        return user != null && user.getString("password").equals(body.optString("password")) ? user : null;
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private JSONObject newClient(String userId) throws Exception {
        String id = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        clients.put(id, new String[]{secret, userId});
        return new JSONObject().put("status", 1).put("client_id", id).put("client_secret", secret);
    }

    private String[] newTokens(String userId, String clientId) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Token(userId, clientId));
        refreshTokens.put(refresh, new Token(userId, clientId));
        return new String[]{access, refresh};
    }

    private LoyaltyServer.Reply register(LoyaltyServer.Call c) throws Exception {
        JSONObject body = c.json();
        String id = body.optString("id");
        if (id.isEmpty() || body.optString("password").isEmpty() || users.containsKey(id))
            return LoyaltyServer.Reply.ok(new JSONObject().put("status", 2).put("msg", id.isEmpty() ? "id and password needed" : "user exists"));
        JSONObject user = new JSONObject().put("password", body.getString("password"))
                .put("profile", new JSONObject().put("id", id).put("email", body.optString("email")));
        users.put(id, user);
        WalletRoutes.open(user, server.seed.optInt("welcome_points"));
        return LoyaltyServer.Reply.ok(newClient(id));
    }

    private LoyaltyServer.Reply authorize(LoyaltyServer.Call c) throws Exception {
        JSONObject body = c.json();
        String[] client = clients.get(body.optString("client_id"));
        if (client == null || !client[1].equals(body.optString("id")) || checkPassword(body) == null)
            return status(AUTHORISATION_FAILED);
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{body.getString("client_id"), client[1]});
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("code", code));
    }

    /** The token endpoint: an authorization code or a refresh token, with the client's credentials. */
    private LoyaltyServer.Reply token(LoyaltyServer.Call c) throws Exception {
        JSONObject body = c.json();
        String clientId = body.optString("client_id");
        String[] client = clients.get(clientId);
        if (client == null || !client[0].equals(body.optString("client_secret"))) return unauthorized();
        String user;
        if ("refresh_token".equals(body.optString("grant_type"))) {
            Token t = refreshTokens.get(body.optString("refresh_token"));
            if (t == null || !t.valid() || !t.client.equals(clientId)) return unauthorized();
            refreshTokens.remove(body.getString("refresh_token"));
            user = t.user;
        } else {
            String[] code = codes.remove(body.optString("code"));
            if (code == null || !code[0].equals(clientId)) return unauthorized();
            user = code[1];
        }
        String[] tokens = newTokens(user, clientId);
        return LoyaltyServer.Reply.ok(new JSONObject().put("token_type", "Bearer").put("access_token", tokens[0])
                .put("refresh_token", tokens[1]).put("expires_in", TOKEN_LIFETIME / 1000));
    }

    /** Without a code it sends the user a reset code; with the code it sets the new password. */
    private LoyaltyServer.Reply passwordReset(LoyaltyServer.Call c) throws Exception {
        JSONObject body = c.json();
        String id = body.optString("id");
        JSONObject user = users.get(id);
        if (user == null) return status(2);
        if (!body.has("code")) {
            outbox.put(id, newCode());
            return status(1);
        }
        if (!body.getString("code").equals(outbox.get(id))) return status(AUTHORISATION_FAILED);
        outbox.remove(id);
        user.put("password", body.getString("new_password"));
        return status(1);
    }

    /** The "consumer_data" microapp: reads or updates the profile. */
    private LoyaltyServer.Reply consumer(JSONObject user, JSONObject request) throws Exception {
        JSONObject profile = user.getJSONObject("profile");
        if ("update".equals(request.optString("action"))) {
            for (String key : new String[]{"firstname", "lastname"})
                if (request.has(key)) profile.put(key, request.get(key));
        }
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("result", new JSONObject(profile.toString())
                .put("points", user.getInt("balance"))));
    }
}
