// Replacement backend (not the real one): the app's PHP-style server can't be had here, so this small
// in-memory server answers every *.example host the app names, on 127.0.0.1:80 (HTTP) and :443 (HTTPS,
// certificate in stub.jks). stubs/hosts points the names at this machine. Routes are keyed by the path after
// /system/index.php (Module/Controller/action); the segments after a route's key are /key/value arguments.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public interface Handler {
        /** A Map or List is answered as JSON, a String as an HTML page, a byte[] as a PNG image. */
        Object handle(Req q) throws Exception;
    }

    /** One request: its arguments from path pairs, the query string, a form or a multipart body. */
    public static final class Req {
        public String path;
        public String host;
        public String method;
        final Map<String, String> args = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        public String get(String name) {
            return args.get(name);
        }

        public byte[] file(String name) {
            return files.get(name);
        }
    }

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().serializeNulls().create();
    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    private static final List<Map<String, Object>> USERS = new ArrayList<>();
    private static final Map<String, String> SMS = new HashMap<>();
    private static final Map<String, Boolean> SECURE = new java.util.concurrent.ConcurrentHashMap<>();
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 127.0.0.1:80 and :443");
    }

    /** Starts both listeners once per process; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        register();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/stub.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StubServer::serve);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        started = true;
    }

    private static void register() throws Exception {
        CoreApi.register();
        for (String area : new String[] {"MainApi", "HealthApi", "MarketApi", "AccountsApi", "PersonApi", "MoneyApi", "SportApi", "OldApi"}) {
            Class<?> c;
            try {
                c = Class.forName("stubserver." + area);
            } catch (ClassNotFoundException e) {
                continue;
            }
            c.getDeclaredMethod("register").invoke(null);
        }
    }

    public static void route(String key, Handler handler) {
        ROUTES.put(trim(key).toLowerCase(), handler);
    }

    private static String trim(String p) {
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static void serve(HttpExchange ex) {
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.host = ex.getRequestHeaders().getFirst("Host");
            String raw = ex.getRequestURI().getRawPath();
            int at = raw.indexOf("/index.php");
            q.path = URLDecoder.decode(trim(at >= 0 ? raw.substring(at + "/index.php".length()) : raw), "UTF-8");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                parseForm(query, q.args);
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", ""), q);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), q.args);
            }
            String lower = q.path.toLowerCase();
            String key = null;
            for (String k : ROUTES.keySet()) {
                if ((lower.equals(k) || lower.startsWith(k + "/")) && (key == null || k.length() > key.length())) {
                    key = k;
                }
            }
            SECURE.put(key != null ? key : lower, ex instanceof HttpsExchange);
            Object reply;
            if (key == null) {
                reply = null;
            } else {
                String[] rest = trim(q.path.substring(key.length())).split("/");
                for (int i = 0; i + 1 < rest.length; i += 2) {
                    q.args.put(rest[i], rest[i + 1]);
                }
                synchronized (StubServer.class) {
                    reply = ROUTES.get(key).handle(q);
                }
            }
            if (reply == null && lower.matches(".*\\.(png|jpe?g|gif)")) {
                sendImage(ex, lower.hashCode());
            } else if (reply == null) {
                send(ex, 404, "text/html; charset=utf-8", page("404", "没有这个页面: " + q.path));
            } else if (reply instanceof byte[]) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, ((byte[]) reply).length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write((byte[]) reply);
                }
            } else if (reply instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", (String) reply);
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(fail(500, "服务器错误: " + e)));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws Exception {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Images the app loads from the image hosts: a plain placeholder, one solid colour per name. */
    private static void sendImage(HttpExchange ex, int seed) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new java.awt.Color(0x404040 | (seed & 0xBFBFBF)));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.toByteArray());
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws Exception {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req q) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            int n = head.indexOf("name=\"");
            if (n < 0) {
                continue;
            }
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=\"")) {
                q.files.put(name, bytes);
            } else {
                q.args.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ---- helpers for the route files ----

    public static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 200);
        m.put("message", "成功");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    public static Map<String, Object> fail(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        return m;
    }

    public static Map<String, Object> needLogin() {
        return fail(250, "请先登录");
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    public static List<Map<String, Object>> users() {
        return USERS;
    }

    /** The user whose token the request carries, or null. */
    public static Map<String, Object> user(Req q) {
        String token = q.get("token");
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : USERS) {
            if (token.equals(u.get("token"))) {
                return u;
            }
        }
        return null;
    }

    /** A new user with a fresh token and the settings' starting fund. */
    public static Map<String, Object> newUser() {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", String.valueOf(1000 + USERS.size() + 1));
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        u.put("phone", null);
        u.put("password", null);
        u.put("name", "跑友" + (USERS.size() + 1));
        u.put("head", "");
        u.put("activate_status", "N");
        u.put("steps", new LinkedHashMap<String, Object>());
        u.put("income", new LinkedHashMap<String, Object>());
        u.put("fund", ((Number) settings().get("new_user_fund")).doubleValue());
        u.put("money", 0.0);
        USERS.add(u);
        return u;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> settings() {
        return (Map<String, Object>) ((Map<String, Object>) seed("core")).get("settings");
    }

    private static final Map<String, Object> SEEDS = new HashMap<>();

    /** The parsed stubs/server/data/NAME.json, read once. */
    public static Object seed(String name) {
        return SEEDS.computeIfAbsent(name, n -> {
            try {
                return GSON.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/data/" + n + ".json")),
                        StandardCharsets.UTF_8), Object.class);
            } catch (Exception e) {
                throw new IllegalStateException("no seed data " + n, e);
            }
        });
    }

    /** Whether the last request for this route (Module/Controller/action, or the whole path of a page) came over HTTPS. */
    public static boolean overHttps(String route) {
        return Boolean.TRUE.equals(SECURE.get(trim(route).toLowerCase()));
    }

    public static void sms(String phone, String code) {
        SMS.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    public static boolean smsOk(String phone, String code) {
        return code != null && code.equals(SMS.get(phone));
    }

    public static String page(String title, String bodyHtml) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + bodyHtml + "</body></html>";
    }

    /** First 16 hex digits of MD5, as the app signs its uploads. */
    public static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.substring(0, 16);
    }
}
