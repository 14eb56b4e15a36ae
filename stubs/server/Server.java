// Stands in for the app's remote hosts: HTTPS taxi API and push registration; plain HTTP Yandex geocoder, service icons and admin requests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    static final String API_PREFIX = "/taxi_caller_api/1.1/";
    static final Pattern ICON = Pattern.compile("/icons/([^/]+)/(\\d+)x(\\d+)\\.png");
    static final List<String> DEVICE_ID_FIELDS = List.of("device_id", "deviceId", "device_token", "registration_id", "push_token", "token", "id");

    final Data data;
    final Taxi taxi;
    final Geocoder geocoder;
    final Map<String, Map<String, Object>> pushes = new LinkedHashMap<>(); // "tm_key device_id" -> registration, guarded by taxi
    volatile boolean refuse;
    volatile String refuseMode = "503";
    int nextDevice = 1;

    Server(Data data, String publicBase) {
        this.data = data;
        this.taxi = new Taxi(data, publicBase);
        this.geocoder = new Geocoder(data);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: Server <https-port> <http-port> <data-dir> <keystore.p12> <keystore-password>");
            System.exit(2);
        }
        int httpsPort = Integer.parseInt(args[0]), httpPort = Integer.parseInt(args[1]);
        String host = System.getenv().getOrDefault("STUB_PUBLIC_HOST", "localhost");
        Server s = new Server(new Data(Path.of(args[2])), "http://" + host + ":" + httpPort);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[3])) { ks.load(in, args[4].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[4].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        var pool = Executors.newFixedThreadPool(8);
        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
            http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        } catch (java.net.BindException e) {
            System.err.println("Server: cannot listen on port " + httpsPort + " or " + httpPort + " (" + e.getMessage() + "): is another server running?");
            System.exit(1);
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> s.serve(ex, "HTTPS"));
        https.setExecutor(pool);
        http.createContext("/", ex -> s.serve(ex, "HTTP"));
        http.setExecutor(pool);
        https.start();
        http.start();
        System.out.println("Stub server ready: taxi API https://localhost:" + httpsPort + API_PREFIX + " and push; geocoder (/1.x/), icons and admin (/stub/) on http://localhost:" + httpPort + "/");
        System.out.println("Group key " + s.data.groupKey() + ", services " + s.data.byKey.keySet());
        System.out.flush();
    }

    /** A request as read off the wire, and the reply to it. */
    static final class Exchange {
        String method, path, body;
        Map<String, String> query = new LinkedHashMap<>();
        HttpExchange ex;
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] reply = new byte[0];

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        void json(int status, Object o) { text(status, Json.write(o)); }

        void text(int status, String s) {
            this.status = status;
            this.reply = s.getBytes(StandardCharsets.UTF_8);
            if (!s.startsWith("{") && !s.startsWith("[")) type = "text/plain; charset=utf-8";
        }
    }

    void serve(HttpExchange ex, String side) throws IOException {
        Exchange x = new Exchange();
        x.ex = ex;
        try {
            x.method = ex.getRequestMethod();
            x.path = ex.getRequestURI().getRawPath();
            x.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String part : raw.split("&")) {
                    if (part.isEmpty()) continue;
                    int eq = part.indexOf('=');
                    x.query.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
                }
            if (side.equals("HTTPS")) {
                if (x.path.startsWith("/api/v1/device_info")) push(x);
                else if (refuse) {
                    System.out.println(side + " " + x.method + " " + x.path + " -> refused (" + refuseMode + ")");
                    if (refuseMode.equals("close")) { ex.close(); return; }
                    x.json(503, Json.obj("code", 503, "descr", "service refuses requests (/stub/refuse)"));
                } else taxiApi(x);
            } else plainHttp(x);
        } catch (RuntimeException e) {
            e.printStackTrace();
            x.json(500, Json.obj("error", String.valueOf(e)));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", x.type);
            ex.sendResponseHeaders(x.status, x.reply.length == 0 ? -1 : x.reply.length);
            if (x.reply.length > 0) ex.getResponseBody().write(x.reply);
        } finally {
            ex.close();
        }
        String code = x.type.startsWith("application/json") && x.reply.length < 200_000 ? codeOf(x.reply) : "";
        System.out.println(side + " " + x.method + " " + x.path + (x.query.isEmpty() ? "" : "?" + x.query) + " -> " + x.status + code);
        System.out.flush();
    }

    private static String codeOf(byte[] reply) {
        try {
            Object c = Json.map(Json.parse(new String(reply, StandardCharsets.UTF_8))).get("code");
            return c == null ? "" : " code " + c;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private void taxiApi(Exchange x) {
        if (!x.path.startsWith(API_PREFIX)) { x.json(404, Json.obj("code", 404, "descr", "not a taxi API path")); return; }
        Map<String, Object> body = null;
        if (x.method.equals("POST") && !x.body.isBlank()) {
            try { body = Json.parseObject(x.body); }
            catch (IllegalArgumentException e) { x.json(200, Taxi.err(Taxi.BAD_REQUEST, "bad JSON body: " + e.getMessage()).body); return; }
        }
        Taxi.Reply r;
        synchronized (taxi) {
            r = taxi.handle(x.method, x.path.substring(API_PREFIX.length()), x.query, body, x.header("X-Auth"), x.header("X-TM-Key"), x.header("X-Group-Key"));
        }
        x.json(r.status, r.body);
    }

    private void plainHttp(Exchange x) throws IOException {
        String p = x.path;
        Matcher icon = ICON.matcher(p);
        if (p.equals("/1.x") || p.equals("/1.x/")) {
            Map<String, Object> answer = geocoder.answer(x.query);
            if (answer == null) x.json(400, Json.obj("statusCode", 400, "error", "Bad Request", "message", "Missing geocode parameter"));
            else x.json(200, answer);
        } else if (icon.matches()) {
            Data.Service s = null;
            for (Data.Service one : data.byKey.values()) if (one.icon.equals(icon.group(1))) s = one;
            int w = Integer.parseInt(icon.group(2).length() > 4 ? "0" : icon.group(2)), h = Integer.parseInt(icon.group(3).length() > 4 ? "0" : icon.group(3));
            if (s == null || w < 1 || h < 1 || w > 1024 || h > 1024) { x.json(404, Json.obj("error", "no such icon")); return; }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            g.setColor(new Color(s.color));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            x.status = 200;
            x.type = "image/png";
            x.reply = out.toByteArray();
        } else if (p.equals("/stub") || p.startsWith("/stub/") || p.equals("/")) {
            synchronized (taxi) { admin(x, p.equals("/") ? "" : p.replaceFirst("^/stub/?", "")); }
        } else x.json(404, Json.obj("error", "not found: " + p));
    }

    private void push(Exchange x) {
        String p = x.path;
        if (p.equals("/api/v1/device_info") && x.method.equals("POST")) {
            registerPush(x);
        } else if (p.startsWith("/api/v1/device_info/") && x.method.equals("DELETE")) {
            String id = decode(p.substring("/api/v1/device_info/".length())), key = x.header("X-TM-Key");
            boolean removed;
            synchronized (taxi) {
                removed = key != null ? pushes.remove(key + " " + id) != null
                        : pushes.values().removeIf(r -> id.equals(r.get("device_id")));
            }
            x.json(removed ? 200 : 404, Json.obj("device_id", id, "removed", removed));
        } else x.json(404, Json.obj("error", "not found: " + p));
    }

    private void registerPush(Exchange x) {
        String key = x.header("X-TM-Key");
        if (key == null || !data.byKey.containsKey(key)) { x.json(400, Json.obj("error", "X-TM-Key of a known service is required")); return; }
        Map<String, Object> body;
        try { body = Json.parseObject(x.body); } catch (IllegalArgumentException e) { x.json(400, Json.obj("error", "bad JSON: " + e.getMessage())); return; }
        synchronized (taxi) {
            String id = null;
            for (String f : DEVICE_ID_FIELDS) if (id == null && body.get(f) != null && !body.get(f).toString().isEmpty()) id = body.get(f).toString();
            if (id == null) id = "device-" + nextDevice++;
            String auth = x.header("X-Auth");
            Map<String, Object> reg = Json.obj("device_id", id, "tm_key", key, "auth_token", auth,
                    "phone", auth == null ? null : taxi.tokens.get(auth), "registered", Taxi.now(), "fields", body);
            boolean isNew = pushes.put(key + " " + id, reg) == null;
            x.json(isNew ? 201 : 200, Json.obj("device_id", id, "created", isNew));
        }
    }

    private void admin(Exchange x, String what) {
        Map<String, String> q = x.query;
        Object r;
        switch (what) {
            case "order": r = taxi.setState(q.get("order_id"), q.get("state")); break;
            case "sms": {
                String phone = Taxi.phone(q.get("phone"));
                String code = phone == null ? null : taxi.lastSms.get(phone);
                if (code != null && q.get("age") != null) taxi.backdateCode(phone, Long.parseLong(q.get("age")));
                if (code == null) x.text(404, "no SMS was sent to " + q.get("phone"));
                else x.text(200, code);
                return;
            }
            case "refuse":
                refuse = "true".equals(q.get("on"));
                if (q.get("mode") != null) refuseMode = q.get("mode").equals("close") ? "close" : "503";
                r = Json.obj("refuse", refuse, "mode", refuseMode);
                break;
            case "option": r = taxi.setOption(q.get("key"), q.get("name"), q.get("value")); break;
            case "balance": r = taxi.setBalance(q); break;
            case "news": r = taxi.postNews(q.get("key"), q.get("header"), q.get("body")); break;
            case "push": r = new ArrayList<>(pushes.values()); break;
            case "orders": r = taxi.allOrders(q.get("key")); break;
            case "reset":
                taxi.reset();
                pushes.clear();
                refuse = false;
                refuseMode = "503";
                r = Json.obj("reset", true);
                break;
            case "":
                r = Json.obj("admin", List.of("/stub/order?order_id=&state=crew_assigned|crew_at_place|client_inside|calc_completed|finished|aborted",
                        "/stub/sms?phone=[&age=seconds]", "/stub/refuse?on=true|false[&mode=503|close]", "/stub/option?key=&name=[&value=]",
                        "/stub/balance?phone=[&<balance field>=value...][&remove=true]", "/stub/news?key=&header=&body=", "/stub/push",
                        "/stub/orders[?key=]", "/stub/reset"),
                        "taxi_api", API_PREFIX, "geocoder", "/1.x/?geocode=&format=json", "push", "/api/v1/device_info", "icons", "/icons/<name>/<n>x<n>.png");
                break;
            default: x.json(404, Json.obj("error", "unknown admin request " + what)); return;
        }
        if (r instanceof String) x.json(400, Json.obj("error", r));
        else x.json(200, r);
    }
}
