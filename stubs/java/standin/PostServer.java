// Stand-in for the app's post server: the service methods "newPost" (a sale post, the body of JsonRequests.newPostJson)
// and "advertisement" (a post-feed subscription, the body of JsonRequests.advertisementJson) of the "Clientes.svc"
// service on port 8081, registered by AppServers.start. It keeps the posts and subscriptions it is sent, each under
// its "unique" code, and refuses one that lacks the fields its kind needs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Stores each request body whose "unique" code is non-empty and whose fields pass the check for
 * its kind, replacing any earlier entry under the same code. Every parsed request gets HTTP 200
 * with state "ok" or "error". posts and subscriptions hand out the live maps for tests to inspect.
 */
public final class PostServer {

    private static final Map<String, JSONObject> posts = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();

    private PostServer() {
    }

    static void register(HttpServer service) {
        service.createContext("/Clientes.svc/newPost", PostServer::handleNewPost);
        service.createContext("/Clientes.svc/advertisement", PostServer::handleAdvertisement);
    }

    /** The posts received, by their unique code. */
    public static Map<String, JSONObject> posts() {
        return posts;
    }

    /** The subscriptions received, by their unique code. */
    public static Map<String, JSONObject> subscriptions() {
        return subscriptions;
    }

    private static void handleNewPost(HttpExchange exchange) throws IOException {
        store(exchange, "newPost", posts, body -> {
            for (String field : new String[]{"title", "description", "cat", "sub", "price", "curr", "mail", "img1"}) {
                if (body.optString(field).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void handleAdvertisement(HttpExchange exchange) throws IOException {
        // one of: a category, a phrase, or a person to follow
        store(exchange, "advertisement", subscriptions, body -> !body.optString("cat").isEmpty()
                || !body.optString("textSuscription").isEmpty() || !body.optString("people").isEmpty());
    }

    private static void store(HttpExchange exchange, String method, Map<String, JSONObject> into,
                              Predicate<JSONObject> valid) throws IOException {
        String state;
        try {
            JSONObject body = AppServers.read(exchange);
            state = !body.optString("unique").isEmpty() && valid.test(body) ? "ok" : "error";
            if (state.equals("ok")) {
                into.put(body.getString("unique"), body);
            }
        } catch (JSONException e) {
            state = "error";
        }
        answer(exchange, method, state);
    }

    private static void answer(HttpExchange exchange, String method, String state) throws IOException {
        try {
            AppServers.reply(exchange, 200, new JSONObject().put(method + "Result", new JSONObject().put("state", state)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
