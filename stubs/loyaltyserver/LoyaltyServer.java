// Stand-in for the loyalty server that the SDK talks to (the real one can't be had here): a small
// HTTP server on this machine that keeps its state in memory. Each area of the API registers its
// routes from its own file; the catalogue and offers come from seed.json beside this file.
package loyaltyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoyaltyServer {
    /** The port of the base URL that the app's manifest names (warp_base_url). */
    public static final int PORT = 18765;

    public interface Handler {
        /** Answers one request; a null answer is a 404. */
        Reply handle(Call call) throws Exception;
    }

    /** One request: its method, path groups, headers and body text. */
    public static class Call {
        public final String method;
        public final Matcher path;
        public final String body;
        private final HttpExchange exchange;

        Call(HttpExchange exchange, Matcher path, String body) {
            this.method = exchange.getRequestMethod();
            this.exchange = exchange;
            this.path = path;
            this.body = body;
        }

        /** The raw query string, or null. */
        public String query() {
            return exchange.getRequestURI().getRawQuery();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object; an empty body gives an empty object. */
        public JSONObject json() throws Exception {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    public static class Reply {
        final int status;
        final String contentType;
        final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString());
        }

        public static Reply ok(JSONObject json) {
            return json(200, json);
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** Every request received, as "METHOD path", in order. */
    public final List<String> received = new ArrayList<>();
    public final JSONObject seed;
    /** The device area's routes and what they received (DeviceRoutes). */
    public DeviceRoutes devices;
    /** The offers area's campaigns and session pages (OffersRoutes). */
    public OffersRoutes offers;

    public LoyaltyServer() throws IOException {
        try (InputStream in = LoyaltyServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("seed.json", e);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::serve);
    }

    /** Starts a new server with every area's routes on localhost:PORT. */
    public static LoyaltyServer start() throws IOException {
        LoyaltyServer s = new LoyaltyServer();
        // the device routes go first: other areas add their context microapps to s.devices
        try {
            s.devices = DeviceRoutes.install(s);
            s.offers = OffersRoutes.install(s);
        } catch (Exception e) {
            throw new IOException("seed.json", e);
        }
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a route: method ("*" for any) and a regular expression over the whole path. */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Reply reply = null;
        synchronized (this) {
            received.add(exchange.getRequestMethod() + " " + path);
            try {
                for (Route route : routes) {
                    Matcher m = route.path.matcher(path);
                    if ((route.method.equals("*") || route.method.equals(exchange.getRequestMethod())) && m.matches()) {
                        reply = route.handler.handle(new Call(exchange, m, body.toString(StandardCharsets.UTF_8)));
                        break;
                    }
                }
            } catch (Exception e) {
                reply = new Reply(400, "application/json", "{\"status\":2,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}");
            }
        }
        if (reply == null) reply = new Reply(404, "text/plain", "not found");
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
