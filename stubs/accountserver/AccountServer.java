package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's account server (a sign-in service that cannot be had here): a small HTTP
 * server on 127.0.0.1 that keeps its users, sessions and kits in memory and answers each endpoint
 * the app calls under /v1/, and the country lookup under /country.
 */
public class AccountServer {

    public static class User {
        public String email, username, password, createdAt;
    }

    public static class Kit {
        public String owner;
        public boolean enabled = true;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, Kit> kits = new ConcurrentHashMap<>();
    public final List<String> resetRequests = new ArrayList<>();
    public String country = "US";
    private HttpServer server;

    public AccountServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::account);
        server.createContext("/country", e -> reply(e, country + "\n"));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public String countryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/country";
    }

    private static Map<String, String> form(HttpExchange e) throws IOException {
        InputStream in = e.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange e, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(200, b.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(b);
        }
    }

    private static JSONObject answer(boolean error, String message) throws Exception {
        return new JSONObject().put("error", error).put("message", message);
    }

    private JSONObject kitRows(JSONObject json, Kit kit, String user) throws Exception {
        JSONObject row = new JSONObject().put("enabled", kit.enabled ? 1 : 0).put("owned", kit.owner.equals(user));
        return json.put("rows", 1).put("objects", new JSONArray().put(row));
    }

    private void account(HttpExchange e) throws IOException {
        String endpoint = e.getRequestURI().getPath().substring("/v1/".length());
        try {
            Map<String, String> f = form(e);
            String key = e.getRequestHeaders().getFirst("Authorization");
            String user = key == null ? null : sessions.get(key);
            String address = f.get("device_address");
            JSONObject out;
            switch (endpoint) {
                case "test_con":
                    out = answer(false, "ok");
                    break;
                case "register":
                    if (users.containsKey(f.get("email"))) {
                        out = answer(true, "Email already registered.");
                    } else {
                        User u = new User();
                        u.email = f.get("email");
                        u.username = f.get("username");
                        u.password = f.get("password");
                        u.createdAt = "2026-12-15 00:00:00";
                        users.put(u.email, u);
                        out = answer(false, "User registered.");
                    }
                    break;
                case "login": {
                    User u = users.get(f.get("email"));
                    if (u == null || !u.password.equals(f.get("password"))) {
                        out = answer(true, "Invalid email or password.");
                    } else {
                        String apiKey = UUID.randomUUID().toString();
                        sessions.put(apiKey, u.email);
                        out = answer(false, "ok").put("apiKey", apiKey).put("username", u.username)
                                .put("email", u.email).put("createdAt", u.createdAt).put("elevated", false);
                    }
                    break;
                }
                case "forgot_password":
                    if (users.containsKey(f.get("email"))) {
                        resetRequests.add(f.get("email"));
                        out = answer(false, "Email sent.");
                    } else {
                        out = answer(true, "No account with that email.");
                    }
                    break;
                default:
                    if (user == null) {
                        out = answer(true, "Invalid API key.");
                    } else if (endpoint.equals("check_auth")) {
                        out = answer(false, "ok");
                    } else if (endpoint.startsWith("check_r")) {
                        Kit kit = kits.get(address);
                        out = kit == null ? answer(true, "Device needs to be registered") : kitRows(answer(false, "ok"), kit, user);
                    } else if (endpoint.equals("register_r3") || endpoint.equals("link_r36")) {
                        Kit kit = kits.get(address);
                        if (kit == null) {
                            kit = new Kit();
                            kit.owner = user;
                            kits.put(address, kit);
                            out = answer(false, "Kit linked.");
                        } else {
                            out = kitRows(answer(true, "Already exists"), kit, user);
                        }
                    } else if (endpoint.startsWith("unregister_r")) {
                        Kit kit = kits.get(address);
                        if (kit != null && kit.owner.equals(user)) {
                            kits.remove(address);
                            out = answer(false, "Kit unlinked.");
                        } else {
                            out = answer(true, "Kit not linked to this account.");
                        }
                    } else {
                        out = answer(true, "Unknown endpoint.");
                    }
            }
            reply(e, out.toString());
        } catch (Exception ex) {
            e.sendResponseHeaders(500, -1);
            e.close();
        }
    }
}
