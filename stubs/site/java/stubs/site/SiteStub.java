package stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the WordPress site and its app plugin, which can't be had on this machine.
 *
 * A small HTTP server on a free loopback port that answers the `/?appress=1&action=<name>` calls
 * the app makes (app.boot, auth.biometric.*, qr_login.*, translatepress.get_user_language,
 * push.register_token), a
 * WordPress-style login and logout that set and clear the `wordpress_logged_in_<hash>` cookie, and
 * a small HTML page for every other path. Everything is answered from stubs/site/site.json.
 * The app reaches it only through the root URL setting (AppressRootUrl.set).
 */
public final class SiteStub {

    /** One request as the stand-in received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, List<String>> headers;

        Request(String method, String path, Map<String, String> query, Map<String, String> form,
                Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.headers = headers;
        }

        public String action() {
            return query.get("action");
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private static final class BiometricToken {
        final String user;
        final String device;
        boolean revoked;

        BiometricToken(String user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    private final JSONObject data;
    private final String cookieName;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, BiometricToken> biometricTokens = new HashMap<>();
    private final Set<String> pendingQrTokens = new HashSet<>();
    private final Map<String, String> qrDecisions = new HashMap<>();
    /** Push tokens by user ("" for a device with nobody logged in). */
    private final Map<String, Set<String>> pushTokens = new HashMap<>();

    private SiteStub(JSONObject data) throws IOException {
        this.data = data;
        // WordPress names this cookie with an MD5 of the site URL. Here the suffix is the first 32
        // hex digits of a SHA-256 of the secret in site.json, so it stays the same whatever port
        // the server gets.
        this.cookieName = "wordpress_logged_in_" + sha256(data.optString("secret")).substring(0, 32);
        JSONArray qr = data.optJSONArray("qr_tokens");
        for (int i = 0; qr != null && i < qr.length(); i++) pendingQrTokens.add(qr.optString(i));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a free loopback port with stubs/site/site.json. */
    public static SiteStub start() throws IOException {
        return start(new File("stubs/site/site.json"));
    }

    public static SiteStub start(File dataFile) throws IOException {
        try {
            return new SiteStub(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        } catch (org.json.JSONException e) {
            throw new IOException("bad site data " + dataFile, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The stand-in's address, e.g. http://127.0.0.1:41234 */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The same server under the name localhost: a language variant's host in site.json. */
    public String altOrigin() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The app configs by app id (live: a change shows in the next app.boot). */
    public JSONObject apps() {
        return data.optJSONObject("apps");
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request for an action, or null. */
    public Request lastAction(String action) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).action())) return all.get(i);
        }
        return null;
    }

    /** approve / deny once the stand-in accepted that decision for a QR token, else null. */
    public synchronized String qrDecision(String token) {
        return qrDecisions.get(token);
    }

    /** The push tokens the site holds for a user ("" for nobody logged in). */
    public synchronized Set<String> pushTokens(String user) {
        return new HashSet<>(pushTokens.getOrDefault(user, Collections.emptySet()));
    }

    /** A session cookie value for a user of site.json, as a login sets it: user|expiry|hash. */
    public String sessionCookie(String user) {
        long expiry = System.currentTimeMillis() / 1000 + 14 * 24 * 3600;
        // This cookie has three fields signed with the secret and always lasts 14 days.
        // WordPress's logged-in cookie has four fields (user, expiry, session token, HMAC), and it
        // lasts 14 days only when the user asks to be remembered, two days otherwise.
        String value = user + "|" + expiry + "|" + sign(user + "|" + expiry);
        return cookieName + "=" + urlenc(value);
    }

    // ── Request handling ────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, form,
                    new LinkedHashMap<>(ex.getRequestHeaders()));
            requests.add(req);
            String origin = "http://" + ex.getRequestHeaders().getFirst("Host");

            if ("1".equals(query.get("appress")) && query.containsKey("action")) {
                handleAction(ex, req, origin);
            } else if (req.path.equals("/wp-login.php")) {
                handleLogin(ex, req, origin);
            } else {
                // Any other path, unknown ones included, gets this page with status 200, where
                // WordPress answers a path it doesn't know with 404.
                send(ex, 200, "text/html; charset=utf-8", page(req.path, origin));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", error("server_error").toString());
        } finally {
            ex.close();
        }
    }

    private synchronized void handleAction(HttpExchange ex, Request req, String origin) throws Exception {
        String user = sessionUser(req.header("Cookie"));
        switch (req.action()) {
            case "app.boot": {
                JSONObject app = data.optJSONObject("apps").optJSONObject(String.valueOf(req.query.get("app_id")));
                if (app == null) {
                    json(ex, 200, error("unknown_app"));
                    return;
                }
                // The config as served from this host; its hash changes with the data and the host.
                String text = app.toString().replace("{alt_origin}", altOrigin()).replace("{main_origin}", origin())
                        .replace("{origin}", origin);
                String hash = sha256(text).substring(0, 16);
                if (hash.equals(req.query.get("version"))) {
                    json(ex, 200, new JSONObject().put("success", true).put("status", "up_to_date"));
                    return;
                }
                JSONObject config = new JSONObject(text);
                config.put("update_hash", hash);
                json(ex, 200, new JSONObject().put("success", true).put("status", "updated").put("data", config));
                return;
            }
            case "auth.biometric.issue_token": {
                if (user == null) {
                    json(ex, 401, error("not_logged_in"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                biometricTokens.put(token, new BiometricToken(user, req.form.get("device_install_uuid")));
                json(ex, 200, new JSONObject().put("success", true).put("data", new JSONObject().put("token", token)));
                return;
            }
            case "auth.biometric.exchange": {
                BiometricToken t = biometricTokens.get(String.valueOf(req.form.get("token")));
                boolean knownApp = data.optJSONObject("apps").has(String.valueOf(req.form.get("app_id")));
                if (t == null || t.revoked || !knownApp
                        || (t.device != null && !t.device.equals(req.form.get("device_install_uuid")))) {
                    json(ex, 200, error("invalid_token"));
                    return;
                }
                ex.getResponseHeaders().add("Set-Cookie", sessionCookie(t.user) + "; path=/");
                json(ex, 200, new JSONObject().put("success", true).put("data", new JSONObject().put("user", t.user)));
                return;
            }
            case "auth.biometric.revoke": {
                BiometricToken t = biometricTokens.get(String.valueOf(req.form.get("token")));
                if (t != null) t.revoked = true;
                json(ex, 200, new JSONObject().put("success", t != null));
                return;
            }
            case "qr_login.approve":
            case "qr_login.deny": {
                String token = req.form.get("token");
                if (user == null || token == null || !pendingQrTokens.remove(token)) {
                    json(ex, 403, error(user == null ? "not_logged_in" : "unknown_token"));
                    return;
                }
                qrDecisions.put(token, req.action().substring("qr_login.".length()));
                json(ex, 200, new JSONObject().put("success", true));
                return;
            }
            case "translatepress.get_user_language": {
                if (user == null) {
                    json(ex, 401, error("not_logged_in"));
                    return;
                }
                String lang = data.optJSONObject("users").optJSONObject(user).optString("lang", "");
                json(ex, 200, new JSONObject().put("success", true).put("data", new JSONObject().put("lang", lang)));
                return;
            }
            case "push.register_token": {
                String token = req.form.get("token");
                if (token == null || token.isEmpty() || !data.optJSONObject("apps").has(String.valueOf(req.form.get("app_id")))) {
                    json(ex, 400, error("bad_request"));
                    return;
                }
                // A device's token belongs to one user at a time.
                for (Set<String> tokens : pushTokens.values()) tokens.remove(token);
                pushTokens.computeIfAbsent(user == null ? "" : user, k -> new HashSet<>()).add(token);
                json(ex, 200, new JSONObject().put("success", true));
                return;
            }
            default:
                json(ex, 404, error("unknown_action"));
        }
    }

    /** POST log/pwd signs a user of site.json in; ?action=logout signs out. Both redirect home. */
    private void handleLogin(HttpExchange ex, Request req, String origin) throws IOException {
        // Signs out on a bare GET, while WordPress asks the user to confirm a logout link that
        // carries no valid nonce.
        if ("logout".equals(req.query.get("action"))) {
            // Only the logged-in cookie is cleared; WordPress's logout also clears its auth
            // cookies.
            ex.getResponseHeaders().add("Set-Cookie",
                    cookieName + "=; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT");
            redirect(ex, origin + "/");
            return;
        }
        if ("POST".equals(req.method)) {
            String user = req.form.get("log");
            JSONObject account = user == null ? null : data.optJSONObject("users").optJSONObject(user);
            if (account != null && account.optString("password").equals(req.form.get("pwd"))) {
                ex.getResponseHeaders().add("Set-Cookie", sessionCookie(user) + "; path=/");
                // Sends the user home; WordPress, given no redirect_to, sends a login to its admin
                // area.
                redirect(ex, origin + "/");
                return;
            }
        }
        // A failed POST gets the same blank form back with no error, unlike WordPress, which says
        // why the login failed.
        send(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><body><form method=\"post\" action=\"/wp-login.php\">"
                + "<input name=\"log\"><input name=\"pwd\" type=\"password\"><button>Log in</button></form></body></html>");
    }

    /** The user of a valid wordpress_logged_in_ cookie in a Cookie header, or null. */
    private String sessionUser(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String pair = part.trim();
            if (!pair.startsWith(cookieName + "=")) continue;
            String[] bits = urldec(pair.substring(cookieName.length() + 1)).split("\\|");
            if (bits.length != 3) return null;
            // Only the signature, the expiry and the user's presence in site.json are checked;
            // WordPress also checks the session token against the user's stored sessions.
            boolean valid = sign(bits[0] + "|" + bits[1]).equals(bits[2])
                    && Long.parseLong(bits[1]) > System.currentTimeMillis() / 1000
                    && data.optJSONObject("users").has(bits[0]);
            return valid ? bits[0] : null;
        }
        return null;
    }

    private String page(String path, String origin) {
        return "<!doctype html><html><head><title>" + path + "</title></head><body>"
                + "<h1>" + path + "</h1>"
                + "<a href=\"" + origin + "/shop/\">Shop</a> "
                + "<a href=\"" + origin + "/product/\">Product</a> "
                + "<a href=\"" + origin + "/blog/post-1/\">Post</a> "
                + "<a href=\"" + origin + "/files/report.pdf\">Report</a> "
                + "<a href=\"https://elsewhere.example/\">Elsewhere</a>"
                + "</body></html>";
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private String sign(String value) {
        return sha256(data.optString("secret") + "|" + value).substring(0, 32);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("success", false).put("data", new JSONObject().put("code", code));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString());
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }


    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) out.put(urldec(pair), "");
            else out.put(urldec(pair.substring(0, eq)), urldec(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String urlenc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String urldec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
