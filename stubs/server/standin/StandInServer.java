// Stand-in server for the app's made-up hosts (*.example), for tests and the start example.
// One loopback HTTP port serves every host's paths by path; the app points at it through the
// system property finance.server. Request signatures (key=) are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** The request: method, path, query and form parameters (URL-decoded), and the raw body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        Request(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value != null ? value : fallback;
        }
    }

    /** The answer: status, content type and bytes. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response notFound(String path) {
            return text(404, "not found: " + path);
        }
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixRoutes = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    private StandInServer() {
        // One line per endpoint group.
        AdEndpoints.register(this);
        // endpoints: share
        // endpoints: quotes
        QuotesEndpoints.register(this);
        // endpoints: alerts
        AlertsEndpoints.register(this);
        // endpoints: news
        NewsEndpoints.register(this);
        // endpoints: otc
        OtcEndpoints.register(this);
        // endpoints: calendar
        CalendarEndpoints.register(this);
        // endpoints: account
        AccountEndpoints.register(this);
        // endpoints: trading
        TradingEndpoints.register(this);
        // endpoints: binary
        BinaryEndpoints.register(this);
    }

    private static StandInServer shared;

    /**
     * The one server of a test run, started on first use; it points the app at itself through the
     * system property finance.server.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = start();
            System.setProperty("finance.server", shared.baseUrl());
        }
        return shared;
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::dispatch);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Routes one exact path. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Routes every path that starts with prefix (e.g. "/advert/"); exact routes, then the longest prefix. */
    public void routePrefix(String prefix, Handler handler) {
        prefixRoutes.put(prefix, handler);
    }

    private Handler find(String path) {
        Handler handler = routes.get(path);
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String prefix : prefixRoutes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : prefixRoutes.get(best);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Handler handler = find(path);
            response = handler == null ? Response.notFound(path)
                    : handler.handle(new Request(exchange.getRequestMethod(), path, params, body));
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Runs the server alone until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
