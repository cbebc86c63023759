/*
 * Serves HTTPS on port 443 and HTTP on port 80 of the loopback address through one handler. The
 * handler rereads the properties file on each request, logs the method, Host, URI and body, and
 * dispatches by path. It answers login script settings, pages and pools, domain lists, poker
 * lists, a login with numeric status codes, per-device action maps kept in memory, a report
 * counter and generated SVG icons. Any other path gets 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had here: one JVM serving every host the app
 * names, https on 443 and http on 80 (bind them as root). Its data (users, pages, pools, domain
 * lists, scripts, licence, register URL, user agent) is the properties file given, read anew on
 * every request. Each request is logged as one line on standard output.
 * Run: java -cp target/classes backend.StandInBackend stubs/backend/backend.properties KEYSTORE.p12
 */
public class StandInBackend {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, Map<String, String>> DEVICES = new ConcurrentHashMap<>();
    private static final List<String> REPORTS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String dataFile;

    public static void main(String[] args) throws Exception {
        dataFile = args[0];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandInBackend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        log("ready");
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + uri + " " + body);
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        String answer;
        String type = "application/json";
        String path = uri.getPath();
        if (path.equals("/auth/login_conf.php")) {
            answer = json(Map.of("login", data.getProperty("login_js"), "logout", data.getProperty("logout_js")));
        } else if (path.equals("/auth/endpoint_url.php")) {
            answer = endPoint(data);
        } else if (path.equals("/auth/getalldomain.php")) {
            answer = "{\"allowed\":" + array(data.getProperty("allowed")) + ",\"blocked\":" + array(data.getProperty("blocked")) + "}";
        } else if (path.equals("/apk_poker.php")) {
            String query = uri.getQuery();
            answer = array(data.getProperty(query == null ? "poker" : query.replace("type=", ""), ""));
        } else if (path.equals("/external/mime-logintoto.php")) {
            answer = login(data, fields(body));
            type = "text/plain";
        } else if (path.equals("/external/mime_device.php")) {
            Map<String, String> fields = fields(body);
            Map<String, String> device = DEVICES.computeIfAbsent(String.valueOf(fields.get("deviceid")), k -> new ConcurrentHashMap<>());
            String action = String.valueOf(fields.get("action"));
            String value = fields.getOrDefault("devicetype", fields.getOrDefault("location", fields.getOrDefault("token", "")));
            device.put(action, value);
            log("device " + fields.get("deviceid") + " " + action + "=" + value);
            answer = json(device);
        } else if (path.equals("/report_web.php")) {
            Map<String, String> fields = fields(body);
            synchronized (REPORTS) {
                REPORTS.add(fields.get("id") + "," + fields.get("ref"));
                log("report id=" + fields.get("id") + " ref=" + fields.get("ref") + " total=" + REPORTS.size());
            }
            answer = "{\"reports\":" + REPORTS.size() + "}";
        } else if (path.startsWith("/icons/") && path.endsWith(".svg")) {
            String name = path.substring(7, path.length() - 4);
            answer = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\"><circle cx=\"24\" cy=\"24\" r=\"20\" fill=\"#"
                    + String.format("%06x", name.hashCode() & 0xFFFFFF) + "\"/></svg>";
            type = "image/svg+xml";
        } else {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, type, answer);
    }

    /**
     * "1" for a request it cannot read, "3" in maintenance, "0" for a wrong id or password, "15"
     * for a blocked user, else the login prompt URL with a fresh token.
     */
    private static String login(Properties data, Map<String, String> fields) {
        String pkg, user, pass;
        try {
            pkg = decode(fields.get("package"));
            user = decode(fields.get("usid"));
            pass = decode(fields.get("paid"));
            decode(fields.get("devid"));
        } catch (RuntimeException e) {
            return "1";
        }
        if (!pkg.equals(data.getProperty("package"))) {
            return "1";
        }
        if (Boolean.parseBoolean(data.getProperty("maintenance"))) {
            return "3";
        }
        if (!pass.equals(data.getProperty("user." + user.toLowerCase()))) {
            return "0";
        }
        if (List.of(data.getProperty("blocked_users", "").split(",")).contains(user.toLowerCase())) {
            return "15";
        }
        byte[] token = new byte[8];
        RANDOM.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        return data.getProperty("login_prompt") + "&user=" + user + "&token=" + hex;
    }

    private static String endPoint(Properties data) {
        String iconBase = data.getProperty("icon_base");
        List<String> pages = new ArrayList<>();
        for (String page : data.getProperty("pages").split(",")) {
            pages.add(json(Map.of("name", page, "url", "/" + page, "icon", iconBase + page + ".svg")));
        }
        List<String> pools = new ArrayList<>();
        for (String pool : data.getProperty("pools").split(",")) {
            String slug = pool.substring(0, pool.length() - 6).toLowerCase();
            pools.add(json(Map.of("name", pool, "slug", slug, "icon", iconBase + slug + ".svg")));
        }
        Map<String, String> config = new LinkedHashMap<>();
        config.put("livechat_license", data.getProperty("livechat_license"));
        config.put("register", data.getProperty("register"));
        config.put("user_agent", data.getProperty("user_agent"));
        config.put("init", data.getProperty("init_js"));
        String head = json(config);
        return head.substring(0, head.length() - 1) + ",\"pages\":" + pages + ",\"pools\":" + pools + "}";
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** The string fields of a flat JSON object. */
    private static Map<String, String> fields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            fields.put(m.group(1), m.group(2).replace("\\n", "\n").replace("\\/", "/")
                    .replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return fields;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String json(Map<String, String> map) {
        List<String> items = new ArrayList<>();
        map.forEach((k, v) -> items.add(quote(k) + ":" + quote(v)));
        return "{" + String.join(",", items) + "}";
    }

    private static String array(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.isEmpty()) {
                items.add(quote(item));
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    private static void send(HttpExchange exchange, int status, String type, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
