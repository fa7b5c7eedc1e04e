// Stand-in for the app's own HTTP servers (the "Clientes.svc" service on port 8081 and the presence service on port 3000),
// run in process on this machine; stubs/hosts points the host names the app names at 127.0.0.1.
// It keeps real state (accounts with their push tokens, who is online and when each was last seen) and grants no trial:
// only a test's own call to grantTrial(...) does.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppServers {

    /** One account as the servers know it. */
    static final class Account {
        String token;
        String version;
        boolean trial;
        boolean online;
        long lastSeen;
        final Set<String> contacts = ConcurrentHashMap.newKeySet();
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer service;
    private static HttpServer presence;

    private AppServers() {
    }

    /** Starts both servers once per process (ports 8081 and 3000 on 127.0.0.1). */
    public static synchronized void start() throws IOException {
        if (service != null) {
            return;
        }
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        service.createContext("/Clientes.svc/", AppServers::handleService);
        service.start();
        presence = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        presence.createContext("/", AppServers::handlePresence);
        presence.start();
    }

    /** A test's own call: the servers grant this user the trial ("time offer"). */
    public static void grantTrial(String username) {
        account(username).trial = true;
    }

    /** The paths requested so far, in order (e.g. "/Clientes.svc/checkVersion", "/c"). */
    public static List<String> requests() {
        return requests;
    }

    /** Whether the presence server has this user online. */
    public static boolean isOnline(String username) {
        Account account = accounts.get(username);
        return account != null && account.online;
    }

    private static Account account(String username) {
        return accounts.computeIfAbsent(username, u -> new Account());
    }

    private static void handleService(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/Clientes.svc/".length());
        JSONObject result = new JSONObject();
        try {
            JSONObject body = read(exchange);
            Account account = account(body.optString("username"));
            if (body.has("token")) {
                account.token = body.getString("token");
            }
            switch (method) {
                case "checkVersion":
                    account.version = body.optString("version");
                    // 0 = the time offer holds; any other value = no trial
                    result.put("timeObsolete", account.trial ? 0 : 1);
                    break;
                default:
                    reply(exchange, 404, new JSONObject().put("error", "unknown method " + method));
                    return;
            }
            reply(exchange, 200, new JSONObject().put(method + "Result", result));
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static void handlePresence(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = read(exchange);
            Account account = account(body.getString("username"));
            account.token = body.optString("token", account.token);
            switch (path) {
                case "/c": {
                    account.online = true;
                    account.lastSeen = System.currentTimeMillis();
                    JSONArray seen = new JSONArray();
                    for (String contact : account.contacts) {
                        Account other = accounts.get(contact);
                        if (other != null && other.lastSeen > 0) {
                            seen.put(new JSONObject().put("u", contact).put("td", String.valueOf(other.lastSeen)));
                        }
                    }
                    reply(exchange, 200, new JSONObject().put("cs", seen));
                    return;
                }
                case "/d":
                    account.online = false;
                    account.lastSeen = System.currentTimeMillis();
                    reply(exchange, 200, new JSONObject().put("status", "ok"));
                    return;
                default:
                    reply(exchange, 404, new JSONObject().put("status", "unknown"));
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"status\":\"error\"}");
        }
    }

    private static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        requests.add(exchange.getRequestURI().getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
