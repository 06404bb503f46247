// Stand-in for the app's backend (api.matchlive.example and the chat host im.sportslive.example),
// which can't be had here: a small working server on the JDK's own HTTP server, run in the same
// JVM by the tests and the start. Content comes from the JSON files of stubs/server/data; what the
// app posts changes the state held here. Each area's endpoints live in their own class (see AREAS).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class StubServer {

    public static final Logger LOG = Logger.getLogger("StubServer");
    /** Port of the chat host, which the app names in an absolute URL (HttpApi.getRoomPeopleNum). */
    public static final int IM_PORT = 3111;
    public static final Gson GSON = new Gson();

    /** Envelopes the app reads: ResultData (code 200), ResultDataZero (code 0), ResultDataERRZero (err 0). */
    public enum Envelope { DATA, ZERO, ERR_ZERO }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A refusal: the reply carries this code and message and no data. */
    public static class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A reply that is not an envelope (an image, a stream). */
    public interface Raw {
        void write(HttpExchange exchange) throws IOException;
    }

    private static class Route {
        final String method, path;
        final boolean prefix;
        final Envelope envelope;
        final Handler handler;

        Route(String method, String path, Envelope envelope, Handler handler) {
            this.method = method;
            this.prefix = path.endsWith("*");
            this.path = prefix ? path.substring(0, path.length() - 1) : path;
            this.envelope = envelope;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonElement> data = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    public final Accounts accounts = new Accounts(this);
    /** The last request that reached the server. */
    public volatile Req last;
    private int port;

    public StubServer() {
        accounts.register();
        for (String area : AREAS) {
            try {
                Class.forName("server." + area).getConstructor(StubServer.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Classes in this package whose constructor (StubServer) registers an area's endpoints. */
    static final String[] AREAS = {"CoreApi", "VideoApi", "RecordApi", "LiveApi", "ImApi", "UserApi"};

    public StubServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer api = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        servers.add(api);
        port = api.getAddress().getPort();
        try {
            servers.add(HttpServer.create(new InetSocketAddress(loopback, IM_PORT), 0));
        } catch (IOException e) {
            LOG.warning("chat host port " + IM_PORT + " is taken: " + e);
        }
        for (HttpServer s : servers) {
            s.createContext("/", this::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        LOG.info("stand-in server on " + baseUrl());
        return this;
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
    }

    /** What the app's setting "SP_URL" is given: the base that UrlConfig.getBaseIP() returns. */
    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    public void get(String path, Handler handler) {
        route("GET", path, Envelope.DATA, handler);
    }

    public void post(String path, Handler handler) {
        route("POST", path, Envelope.DATA, handler);
    }

    /** A file (image, package): no envelope and no signature, as a web server serves files; the handler returns a Raw. */
    public void file(String path, Handler handler) {
        route("GET", path, null, handler);
    }

    /** method null answers any method; a path ending in '*' matches every path that starts with it. */
    public void route(String method, String path, Envelope envelope, Handler handler) {
        routes.add(new Route(method, normalize(path), envelope, handler));
    }

    /** Paths as a web server sees them: no leading slash, runs of slashes merged. */
    static String normalize(String path) {
        return path.replaceAll("/{2,}", "/").replaceFirst("^/", "");
    }

    // ---- the store ----

    /** The content of stubs/server/data/NAME.json; loaded once, then changed in place. */
    public JsonElement data(String name) {
        return data.computeIfAbsent(name, n -> {
            InputStream in = StubServer.class.getResourceAsStream("/server/" + n + ".json");
            if (in == null) throw new IllegalArgumentException("no data file " + n + ".json");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        });
    }

    public JsonObject obj(String name) {
        return data(name).getAsJsonObject();
    }

    public JsonArray array(String name) {
        return data(name).getAsJsonArray();
    }

    /** The first object of an array whose field has the value, or null. */
    public static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    // ---- serving ----

    private void serve(HttpExchange exchange) throws IOException {
        Req req;
        try {
            req = new Req(exchange);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        last = req;
        Route route = match(req);
        if (route == null) {
            LOG.info("404 " + req.method + " " + req.path);
            send(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}", req);
            return;
        }
        JsonObject reply = new JsonObject();
        String codeKey = route.envelope == Envelope.ERR_ZERO ? "err" : "code";
        int ok = route.envelope == Envelope.DATA ? 200 : 0;
        try {
            if (route.envelope != null && !req.signed()) throw new ApiError(403, "签名错误");
            Object result = route.handler.handle(req);
            if (result instanceof Raw) {
                req.sendCookie();
                ((Raw) result).write(exchange);
                exchange.close();
                return;
            }
            reply.addProperty(codeKey, ok);
            reply.addProperty("msg", "ok");
            if (result != null) {
                String json = result instanceof JsonElement ? result.toString() : GSON.toJson(result);
                reply.addProperty("data", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (ApiError e) {
            reply = new JsonObject();
            reply.addProperty(codeKey, e.code);
            reply.addProperty("msg", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new JsonObject();
            reply.addProperty(codeKey, 500);
            reply.addProperty("msg", "服务器错误");
        }
        send(exchange, route.envelope == null ? 404 : 200, reply.toString(), req);
    }

    /** An exact route first, else the longest prefix route. */
    private Route match(Req req) {
        Route best = null;
        for (Route r : routes) {
            if (r.method != null && !r.method.equals(req.method)) continue;
            if (!r.prefix && req.path.equals(r.path)) {
                best = r;
                break;
            }
            if (r.prefix && req.path.startsWith(r.path) && (best == null || r.path.length() > best.path.length())) best = r;
        }
        if (best != null) req.tail = req.path.substring(best.path.length());
        return best;
    }

    private void send(HttpExchange exchange, int status, String body, Req req) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        req.sendCookie();
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request: path, query, form fields, multipart parts, cookies and the session. */
    public class Req {
        public final HttpExchange exchange;
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, byte[]> parts = new HashMap<>();
        public final Map<String, String> cookies = new HashMap<>();
        /** What follows a prefix route's path. */
        public String tail = "";
        private String newSession;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            // a target such as "//pub/x" reads as an authority: it is part of the path here
            java.net.URI uri = exchange.getRequestURI();
            this.path = normalize((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                    + uri.getRawPath());
            parse(exchange.getRequestURI().getRawQuery(), query);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8), form);
            }
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String c : header.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2) cookies.put(kv[0], kv[1]);
                    }
                }
            }
            if (!cookies.containsKey(Accounts.SESSION_COOKIE)) {
                newSession = UUID.randomUUID().toString().replace("-", "");
                cookies.put(Accounts.SESSION_COOKIE, newSession);
            }
        }

        /** A form field, else a query parameter, else null. */
        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        /** A field that must be there and not empty. */
        public String need(String name, String message) {
            String v = param(name);
            if (v == null || v.trim().isEmpty()) throw new ApiError(400, message);
            return v.trim();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String session() {
            return cookies.get(Accounts.SESSION_COOKIE);
        }

        /** The user of this session, or of the uuid the request names; null for a guest. */
        public JsonObject user() {
            return accounts.userOf(this);
        }

        /** The user, or the refusal that a guest gets. */
        public JsonObject needUser() {
            JsonObject user = user();
            if (user == null) throw new ApiError(401, "请先登录");
            return user;
        }

        /** The last segment of the tail, without ".json" and slashes. */
        public String id() {
            String t = tail.replaceAll("/+$", "").replaceFirst("\\.json$", "");
            return t.substring(t.lastIndexOf('/') + 1);
        }

        /** The app signs each call: V-t is the MD5 of "SouMi_<seconds>_SouMiEnd", within five minutes. */
        boolean signed() {
            String vt = header("V-t");
            if (vt == null) return false;
            long now = System.currentTimeMillis() / 1000;
            for (long t = now - 300; t <= now + 300; t++) {
                if (md5("SouMi_" + t + "_SouMiEnd").equals(vt)) return true;
            }
            return false;
        }

        void sendCookie() {
            if (newSession != null) {
                exchange.getResponseHeaders().add("Set-Cookie", Accounts.SESSION_COOKIE + "=" + newSession + "; Path=/");
                newSession = null;
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) continue;
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    static void parse(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        new StubServer().start();
        Thread.currentThread().join();
    }
}
