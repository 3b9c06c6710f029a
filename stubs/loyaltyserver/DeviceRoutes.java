// Stand-in for the loyalty server's device API (part of stubs/loyaltyserver/LoyaltyServer): device
// registration, the context (the app's settings and microapp data) and the async analytics and info
// endpoints. It keeps what it received in the public lists below, so a test can see it. Other areas
// answer their own microapps of the context POST through `microapps` (e.g. "offers").
package loyaltyserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceRoutes {
    private static final String MOBILE = "/api/mobile/v2/[^/]+/";

    /** A registered device: what it sent on registration and what it was given. */
    public static class Device {
        public final JSONObject registration;
        public final String webId = UUID.randomUUID().toString().replace("-", "");
        public final String apiKey = UUID.randomUUID().toString();

        Device(JSONObject registration) {
            this.registration = registration;
        }
    }

    /** Registered devices by unique device id. */
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** The app's settings sent with the context: "features" (microapp switches) and "application_variables". */
    public final JSONObject settings;
    /** Every event received at the analytics endpoint (the "inapp_analytics" objects). */
    public final List<JSONObject> analytics = new ArrayList<>();
    /** Every item received at the info endpoint ({"device_info": ...} or {"application_data": ...}). */
    public final List<JSONObject> info = new ArrayList<>();
    /** Every microapp item posted to the context by a device ({microapp: data}) that no area answers. */
    public final List<JSONObject> microappData = new ArrayList<>();
    /** Answers for microapps of the context POST, by microapp key, added by other areas. */
    public final Map<String, LoyaltyServer.Handler> microapps = new HashMap<>();

    private DeviceRoutes(JSONObject seed) throws Exception {
        settings = new JSONObject(seed.getJSONObject("app_settings").toString());
    }

    static DeviceRoutes install(LoyaltyServer s) throws Exception {
        DeviceRoutes d = new DeviceRoutes(s.seed);
        s.route("POST", MOBILE + "register/", d::register);
        s.route("GET", MOBILE + "register/", d::registration);
        s.route("GET", MOBILE + "context/", d::context);
        s.route("POST", MOBILE + "context/", d::postContext);
        s.route("POST", "/api/async/analytics/[^/]+/", call -> d.received(call, true));
        s.route("POST", "/api/async/info/[^/]+/", call -> d.received(call, false));
        return d;
    }

    private static LoyaltyServer.Reply status(int httpStatus, int status) throws Exception {
        return LoyaltyServer.Reply.json(httpStatus, new JSONObject().put("status", status));
    }

    private static LoyaltyServer.Reply registered(Device device) throws Exception {
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1)
                .put("context", new JSONObject().put("web_id", device.webId).put("api_key", device.apiKey)));
    }

    /** A new device gets a web id and api key; a known one is refused with status 3 and asked to GET its registration. */
    private LoyaltyServer.Reply register(LoyaltyServer.Call call) throws Exception {
        JSONObject body = call.json();
        String uniqueId = body.optString("unique_device_id", "");
        if (uniqueId.isEmpty()) return status(400, 7);
        if (devices.containsKey(uniqueId)) return status(409, 3);
        Device device = new Device(body);
        devices.put(uniqueId, device);
        return registered(device);
    }

    /** The registration of the device named by the unique-device-id header. */
    private LoyaltyServer.Reply registration(LoyaltyServer.Call call) throws Exception {
        Device device = devices.get(String.valueOf(call.header("unique-device-id")));
        return device != null ? registered(device) : status(404, 6);
    }

    private Device byWebId(LoyaltyServer.Call call) {
        String webId = call.header("loyalty-web-id");
        for (Device device : devices.values()) {
            if (device.webId.equals(webId)) return device;
        }
        return null;
    }

    /** The app's settings; with ?path=microapp also what this device posted under that microapp. */
    private LoyaltyServer.Reply context(LoyaltyServer.Call call) throws Exception {
        Device device = byWebId(call);
        if (device == null) return status(400, 9);
        JSONObject context = new JSONObject(settings.toString());
        String query = call.query();
        if (query != null && query.startsWith("path=")) {
            String microapp = query.substring("path=".length());
            JSONArray items = new JSONArray();
            for (JSONObject item : microappData) {
                if (item.has(microapp) && device.webId.equals(item.optString("web_id"))) items.put(item.get(microapp));
            }
            context.put(microapp, items);
        }
        return LoyaltyServer.Reply.ok(new JSONObject().put("status", 1).put("context", context));
    }

    /** Microapp data: one {microapp: data} object, or a queued batch of them. */
    private LoyaltyServer.Reply postContext(LoyaltyServer.Call call) throws Exception {
        Device device = byWebId(call);
        if (device == null) return status(400, 9);
        if (call.body.trim().startsWith("[")) {
            JSONArray batch = new JSONArray(call.body);
            for (int i = 0; i < batch.length(); i++) keep(microappData, batch.getJSONObject(i), device);
            return status(200, 1);
        }
        JSONObject body = call.json();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String microapp = keys.next();
            if (microapps.containsKey(microapp)) return microapps.get(microapp).handle(call);
        }
        keep(microappData, body, device);
        return status(200, 1);
    }

    private LoyaltyServer.Reply received(LoyaltyServer.Call call, boolean isAnalytics) throws Exception {
        Device device = byWebId(call);
        if (device == null) return status(400, 9);
        JSONArray batch = new JSONArray(call.body);
        for (int i = 0; i < batch.length(); i++) {
            JSONObject item = batch.getJSONObject(i);
            if (isAnalytics) keep(analytics, item.getJSONObject("inapp_analytics"), device);
            else keep(info, item, device);
        }
        return status(200, 1);
    }

    private static void keep(List<JSONObject> list, JSONObject item, Device device) throws Exception {
        list.add(item.put("web_id", device.webId));
    }
}
