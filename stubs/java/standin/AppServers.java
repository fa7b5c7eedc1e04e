// Stand-in for the app's own HTTP servers (the "Clientes.svc" service on port 8081 and the presence service on port 3000),
// run in process on this machine over HTTPS with the test certificate (MailServers.tls()); stubs/hosts points the host
// names the app names at 127.0.0.1.
// It keeps real state (accounts with their push tokens, who is online and when each was last seen, the confirmation
// code sent to each phone, pushed through the Firebase stand-in to the device's token, each account's contacts and
// registration codes) and grants no trial: only a test's own call to grantTrial(...) does. It validates no store
// purchase it was not told of: only a test's own call to grantPurchase(...) makes one valid.
// Push: it relays a user's notification (sendNotificationToClient) and the devices' upstream messages (new_message,
// userState, seenMessage) to the addressee's token. The push fields the app reads through hidden native values
// (MainActivity.J_username(), J_value(), S_state()) carry the names the native stand-in answers for them.
package standin;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class AppServers {

    /** One account as the servers know it. */
    static final class Account {
        String token;
        String version;
        boolean trial;
        boolean online;
        long lastSeen;
        String phone;
        String name;
        String province;
        /** The address of the account's profile picture (null while it has none). */
        String photo;
        /** The code last pushed to the device to confirm a registration (/vU, /aU) or a new token (/uCUC, /uTUC). */
        String pendingCode;
        final Set<String> contacts = ConcurrentHashMap.newKeySet();
        /** The store purchases (purchase tokens) the servers know this user made. */
        final Set<String> purchases = ConcurrentHashMap.newKeySet();
    }

    /** A phone number in the middle of a log-in: the code sent to it and the device token that asked. */
    static final class PhoneLogin {
        String code;
        String token;
    }

    /** The answers the native stand-in gives for J_username(), J_value() and S_state(). */
    private static final String USERNAME_FIELD = "J_username";
    private static final String VALUE_FIELD = "J_value";
    private static final String STATE_FIELD = "S_state";

    private static final String PICTURES = "pictures/";
    private static final String PICTURES_URL = "https://app-server.example:8081/Clientes.svc/" + PICTURES;
    /** Profile pictures by file name; "<name>80x80.jpg" is the thumbnail of "<name>.jpg". */
    private static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, PhoneLogin> phoneLogins = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer service;
    private static HttpsServer presence;

    private AppServers() {
    }

    /** Starts both servers once per process (ports 8081 and 3000 on 127.0.0.1). */
    public static synchronized void start() throws IOException {
        if (service != null) {
            return;
        }
        service = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        service.setHttpsConfigurator(new HttpsConfigurator(MailServers.tls()));
        service.createContext("/Clientes.svc/", AppServers::handleService);
        PostServer.register(service);
        service.start();
        presence = HttpsServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        presence.setHttpsConfigurator(new HttpsConfigurator(MailServers.tls()));
        presence.createContext("/", AppServers::handlePresence);
        presence.start();
        FirebaseMessaging.setUpstreamHandler(AppServers::relayUpstream);
    }

    /** A test's own call: the servers grant this user the trial ("time offer"). */
    public static void grantTrial(String username) {
        account(username).trial = true;
    }

    /** A test's own call: the servers learn that this user bought a subscription with this store purchase token. */
    public static void grantPurchase(String username, String purchaseToken) {
        account(username).purchases.add(purchaseToken);
    }

    /** The paths requested so far, in order (e.g. "/Clientes.svc/checkVersion", "/c"). */
    public static List<String> requests() {
        return requests;
    }

    /**
     * A test's own call: the servers push this data message (keys and values in turn) to the user's device, as they do
     * on their own for a new version, a registration code, an invitation, a payload or a mailbox change.
     */
    public static boolean push(String username, String... data) {
        Account account = accounts.get(username);
        if (account == null || account.token == null) {
            return false;
        }
        RemoteMessage.Builder message = new RemoteMessage.Builder(account.token);
        for (int i = 0; i + 1 < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        return FirebaseMessagingService.send(account.token, message.build());
    }

    /** The phone number a user activated its account with (null while it has none). */
    public static String phoneOf(String username) {
        Account account = accounts.get(username);
        return account == null ? null : account.phone;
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
        if (method.equals("uploadProfilePicture")) {
            uploadPicture(exchange);
            return;
        }
        if (method.startsWith(PICTURES)) {
            byte[] picture = pictures.get(method.substring(PICTURES.length()));
            if (picture == null) {
                reply(exchange, 404, new JSONObject());
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
            return;
        }
        JSONObject result = new JSONObject();
        Runnable afterReply = null;
        try {
            JSONObject body = read(exchange);
            Account account = account(body.optString("username"));
            String previousToken = account.token;
            if (body.has("token")) {
                account.token = body.getString("token");
            }
            switch (method) {
                case "checkVersion":
                    account.version = body.optString("version");
                    // 0 = the time offer holds; any other value = no trial
                    result.put("timeObsolete", account.trial ? 0 : 1);
                    break;
                case "loginByPhone": {
                    String number = body.optString("number");
                    String token = body.optString("token");
                    if (!number.matches("\\+[0-9]{7,15}") || token.isEmpty()) {
                        result.put("state", "invalidNumber");
                        break;
                    }
                    PhoneLogin login = new PhoneLogin();
                    login.code = String.format("%06d", random.nextInt(1_000_000));
                    login.token = token;
                    phoneLogins.put(number, login);
                    // the code goes to the device by push (confirmPhone), once the reply is out
                    afterReply = () -> FirebaseMessagingService.send(token, new RemoteMessage.Builder(token)
                            .addData("type", "confirmPhone").addData("value", login.code).build());
                    result.put("state", "ok");
                    break;
                }
                case "sendNotificationToClient": {
                    Account to = accounts.get(body.optString("usernameTo"));
                    if (to == null || to.token == null) {
                        result.put(STATE_FIELD, "noUser");
                        break;
                    }
                    RemoteMessage message = new RemoteMessage.Builder(to.token)
                            .addData("type", body.optString("notification"))
                            .addData(USERNAME_FIELD, body.optString("username"))
                            .addData("value", body.optString("value"))
                            .addData(VALUE_FIELD, body.optString("value"))
                            .addData("timeDate", String.valueOf(System.currentTimeMillis()))
                            .build();
                    String token = to.token;
                    afterReply = () -> FirebaseMessagingService.send(token, message);
                    result.put(STATE_FIELD, "ok");
                    break;
                }
                case "getUser": {
                    Account byMail = accounts.get(body.optString("byMail"));
                    result.putOpt("photo", byMail == null ? null : byMail.photo);
                    break;
                }
                case "refreshToken":
                    result.put("state", previousToken != null && previousToken.equals(body.optString("tokenOld"))
                            ? "ok" : "error");
                    if (!result.getString("state").equals("ok")) {
                        account.token = previousToken;
                    }
                    break;
                case "activateLogin": {
                    String number = body.optString("number");
                    PhoneLogin login = phoneLogins.get(number);
                    String email = body.optString("email");
                    if (login == null || !login.code.equals(body.optString("code"))
                            || !login.token.equals(body.optString("token")) || email.isEmpty()) {
                        result.put("state", "error");
                        break;
                    }
                    phoneLogins.remove(number);
                    Account user = account(email);
                    user.token = login.token;
                    user.phone = number;
                    user.name = body.optString("name");
                    result.put("state", "ok");
                    break;
                }
                case "validateSuscription":
                    // purchaseJson: tokenID = the store's purchase token
                    result.put("state", account.purchases.contains(body.optString("tokenID")) ? "ok" : "invalid");
                    break;
                case "createTokenSuscription": {
                    // subscriptionJson: tokenID = the store's purchase token
                    result.put("state", account.purchases.contains(body.optString("tokenID")) ? "ok" : "invalid");
                    break;
                }
                case "validateCompatibleVersion": {
                    // a contact the servers know no account for: "noRegister"; one whose app is
                    // older than the asker's: "update"
                    Account contact = accounts.get(body.optString("usernameToFind"));
                    if (contact == null || contact.token == null) {
                        result.put("state", "noRegister");
                    } else if (versionCode(contact.version) < versionCode(body.optString("version"))) {
                        result.put("state", "update");
                    } else {
                        result.put("state", "ok");
                    }
                    break;
                }
                default:
                    reply(exchange, 404, new JSONObject().put("error", "unknown method " + method));
                    return;
            }
            reply(exchange, 200, new JSONObject().put(method + "Result", result));
            if (afterReply != null) {
                afterReply.run();
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static int versionCode(String version) {
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void handlePresence(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = read(exchange);
            Account account = account(body.getString("username"));
            String previousToken = account.token;
            account.token = body.optString("token", account.token);
            switch (path) {
                case "/uUC":
                case "/aDC": {
                    if (path.equals("/uUC")) {
                        account.contacts.clear();
                    }
                    JSONArray added = body.optJSONArray(path.equals("/uUC") ? "contact" : "addContact");
                    for (int i = 0; added != null && i < added.length(); i++) {
                        account.contacts.add(added.getJSONObject(i).getString("username"));
                    }
                    reply(exchange, 200, new JSONObject().put("status", "ok"));
                    return;
                }
                case "/vU":
                case "/uCUC": {
                    // a code to the device, by push: confirmPhone registers the account, confirmTokenCuba the token
                    account.pendingCode = String.format("%06d", random.nextInt(1_000_000));
                    reply(exchange, 200, new JSONObject().put("status", "ok"));
                    push(body.getString("username"), "type", path.equals("/vU") ? "confirmPhone" : "confirmTokenCuba",
                            "value", account.pendingCode);
                    return;
                }
                case "/aU":
                case "/uTUC": {
                    boolean confirmed = account.pendingCode != null && account.pendingCode.equals(body.optString("code"));
                    if (confirmed) {
                        account.pendingCode = null;
                        if (path.equals("/aU")) {
                            account.phone = body.optString("number");
                            account.name = body.optString("name");
                            account.province = body.optString("province");
                        }
                    } else {
                        account.token = previousToken;
                    }
                    reply(exchange, 200, new JSONObject().put("status", confirmed ? "ok" : "error"));
                    return;
                }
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

    /**
     * A user's new profile picture (headers username and token, body the JPEG): kept with an 80x80 thumbnail, and
     * announced by push (changeImage) to every account that has the user among its contacts.
     */
    private static void uploadPicture(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        String username = exchange.getRequestHeaders().getFirst("username");
        String token = exchange.getRequestHeaders().getFirst("token");
        byte[] jpeg;
        try (InputStream in = exchange.getRequestBody()) {
            jpeg = in.readAllBytes();
        }
        if (username == null || username.isEmpty() || jpeg.length == 0) {
            reply(exchange, 400, "{\"uploadProfilePictureResult\":{\"state\":\"error\"}}");
            return;
        }
        Account account = account(username);
        if (token != null) {
            account.token = token;
        }
        String name = username + "_" + System.currentTimeMillis();
        pictures.put(name + ".jpg", jpeg);
        pictures.put(name + "80x80.jpg", thumbnail(jpeg));
        account.photo = PICTURES_URL + name + ".jpg";
        reply(exchange, 200, "{\"uploadProfilePictureResult\":{\"state\":\"ok\"}}");
        for (Map.Entry<String, Account> other : accounts.entrySet()) {
            if (other.getValue().contacts.contains(username)) {
                push(other.getKey(), "type", "changeImage", USERNAME_FIELD, username, "nameImage", account.photo);
            }
        }
    }

    /** The picture scaled to 80x80 (the picture itself when it cannot be read). */
    private static byte[] thumbnail(byte[] jpeg) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (image == null) {
                return jpeg;
            }
            BufferedImage small = new BufferedImage(80, 80,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, 80, 80, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return jpeg;
        }
    }

    /** FCM upstream: a device's message to another user, relayed to the addressee's token. */
    private static void relayUpstream(RemoteMessage message) {
        Map<String, String> in = message.getData();
        Account to = in.get("userTo") == null ? null : accounts.get(in.get("userTo"));
        String type = in.get("type");
        if (to == null || to.token == null || type == null) {
            return;
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("type", type);
        switch (type) {
            case "new_message":
                out.put("message", in.get("messageText"));
                out.put("username", in.get("userFrom"));
                out.put("name", in.get("userFromName"));
                out.put("date", String.valueOf(System.currentTimeMillis()));
                out.put("unique", in.get("messageUnique"));
                out.put("messageType", in.get("messageType"));
                out.put("quotedMessage", in.get("quotedMessage"));
                out.put("background", in.get("background"));
                break;
            case "userState":
                out.put(USERNAME_FIELD, in.get("userFrom"));
                out.put("timeDate", in.get("timeDate"));
                break;
            case "seenMessage":
                out.put("username", in.get("userFrom"));
                out.put("unique", in.get("messageUnique"));
                out.put("timeDate", in.get("timeDate"));
                break;
            default:
                return;
        }
        RemoteMessage.Builder relayed = new RemoteMessage.Builder(to.token);
        out.forEach((key, value) -> {
            if (value != null) {
                relayed.addData(key, value);
            }
        });
        FirebaseMessagingService.send(to.token, relayed.build());
    }

    static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        requests.add(exchange.getRequestURI().getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
