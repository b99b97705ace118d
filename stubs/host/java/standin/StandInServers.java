// Stand-in for the outside HTTPS services the app calls by fixed host names: the game server
// (server1/server2.game-host.example), the payment server (pay-server.example), the activity
// gateway (gw.api-gateway.example), the mail collector (gw.collector.example) and the remote
// config hosts (advert.example, config.example). One HTTPS server on 127.0.0.1:443, the Host
// header picks the service; all state is in memory and every reply is computed from it.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request passes through handle, which strips the port from Host, appends method, host, path,
 * query and body to requestLog, and calls route while holding the class lock, so all maps change
 * under one lock; a RuntimeException there becomes a 400 reply. route picks the service by host,
 * then matches method and path, and answers 404 when nothing matches. Users are indexed by userId,
 * uuid, token, tourist device id and "type accountId", and session replaces a user's token on each
 * login. A purchase moves through payCreate, then payVerify or replenish, which mark the order
 * verified when its serial id, product id and SHA-256 sign match, then cost, which consumes it
 * once. reset empties every map but leaves ids running.
 */
public final class StandInServers {

    private static final Set<String> BIND_TYPES = Set.of("facebook_bind", "google_bind", "vk_bind");

    private static HttpsServer server;

    private static final List<String> requestLog = new ArrayList<>();
    private static final List<Map<String, Object>> mails = new ArrayList<>();
    private static final Map<String, User> users = new HashMap<>();          // by userId
    private static final Map<String, User> byUuid = new HashMap<>();
    private static final Map<String, User> byToken = new HashMap<>();
    private static final Map<String, User> touristByDevice = new HashMap<>();
    private static final Map<String, User> byAccount = new HashMap<>();      // "type accountId"
    private static final Map<String, PayOrder> payOrders = new LinkedHashMap<>();  // by pay serial id, in creation order
    // Never reset, so no id is handed out twice in one JVM even across reset().
    private static final AtomicLong ids = new AtomicLong(100000);

    private static final class User {
        final String userId = String.valueOf(ids.incrementAndGet());
        final String uuid = UUID.randomUUID().toString();
        final Map<String, String> accounts = new HashMap<>();  // bind type -> account id
        final Set<String> claimedCodes = new HashSet<>();
        String token;
        String loginTime;
        String data;
        int gems;
    }

    private static final class PayOrder {
        String serialId, userId, rechargeId, productId, storeOrderId;
        boolean verified, costed;
    }

    private record Reply(int status, String body) {
        static Reply ok(Object json) {
            return new Reply(200, JSON.toJSONString(json));
        }

        static Reply of(int status, Object json) {
            return new Reply(status, JSON.toJSONString(json));
        }
    }

    private StandInServers() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] password = System.getProperty("standin.password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // JSSE builds its curve tables once, with the first provider that offers EC parameters;
            // Robolectric puts Conscrypt first, which can't describe all of them, so the tables are
            // built while the JDK's own providers lead.
            java.security.Provider first = java.security.Security.getProviders()[0];
            java.security.Security.removeProvider(first.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                java.security.Security.insertProviderAt(first, 1);
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(com.sun.net.httpserver.HttpsParameters params) {
                    // TLS 1.2: Conscrypt, the app's TLS under Robolectric, and JSSE agree on it
                    javax.net.ssl.SSLParameters tls = ssl.getDefaultSSLParameters();
                    tls.setProtocols(new String[]{"TLSv1.2"});
                    params.setSSLParameters(tls);
                }
            });
            https.createContext("/", StandInServers::handle);
            https.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            https.start();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start: " + e, e);
        }
    }

    // ---- test accessors ----

    public static synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    public static synchronized List<Map<String, Object>> mails() {
        return new ArrayList<>(mails);
    }

    public static synchronized int gems(String userId) {
        User user = users.get(userId);
        return user == null ? 0 : user.gems;
    }

    public static synchronized String savedData(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.data;
    }

    public static synchronized void reset() {
        requestLog.clear();
        mails.clear();
        users.clear();
        byUuid.clear();
        byToken.clear();
        touristByDevice.clear();
        byAccount.clear();
        payOrders.clear();
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Reply reply;
        synchronized (StandInServers.class) {
            requestLog.add(method + " " + host + " " + path + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body));
            try {
                reply = route(host, method, path, query(query), body, ex);
            } catch (RuntimeException e) {
                reply = Reply.of(400, Map.of("status", "400", "message", "bad request: " + e.getMessage()));
            }
        }
        System.out.println("[server] " + method + " " + host + " " + path + " → " + reply.status());
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply route(String host, String method, String path, Map<String, String> q, String body,
            HttpExchange ex) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        switch (host) {
            case "server1.game-host.example":
            case "server2.game-host.example": {
                String api = path.startsWith("/gameapi/v1/") ? path.substring("/gameapi/v1/".length()) : "";
                String token = ex.getRequestHeaders().getFirst("X-WRE-TOKEN");
                if (post && api.equals("users/login/v2")) return login(JSON.parseObject(body));
                if (post && api.equals("users/login/new")) return loginWithUserId(JSON.parseObject(body));
                if (post && api.equals("users/bind")) return bind(JSON.parseObject(body));
                if (post && api.equals("data/game")) return uploadData(token, JSON.parseObject(body));
                if (get && api.equals("data/getGameDataByUserId"))
                    return requestData(token, ex.getRequestHeaders().getFirst("USERID"), q.get("uuid"));
                if (get && api.equals("data/clear")) return clearData(token, q.get("uuid"));
                if (get && api.equals("data/gem/add")) return addGems(token, q.get("gem"));
                if (post && api.equals("code/getAward")) return redeem(token, JSON.parseObject(body));
                if (post && api.equals("payment/createRecharge")) return createRecharge(token, JSON.parseObject(body));
                if (post && api.equals("payment/cost")) return cost(token, JSON.parseObject(body));
                if (post && api.equals("payment/add/v2")) return replenish(token, JSON.parseObject(body));
                break;
            }
            case "pay-server.example": {
                String appId = ex.getRequestHeaders().getFirst("X-WRE-APP-ID");
                boolean known = path.equals("/payment/api/payment/create") || path.equals("/payment/api/payment/android");
                if (post && known && (appId == null || appId.isEmpty()))
                    return Reply.ok(Map.of("status", "400", "message", "no app id"));
                if (post && path.equals("/payment/api/payment/create")) return payCreate(JSON.parseObject(body));
                if (post && path.equals("/payment/api/payment/android")) return payVerify(JSON.parseObject(body));
                break;
            }
            case "gw.api-gateway.example":
                if (get && path.equals("/client-api/rfm/user/activity/get")) return activities(q.get("type"));
                break;
            case "gw.collector.example":
                if (post && path.equals("/mail/add")) {
                    mails.add(JSON.parseObject(body));
                    return Reply.ok(Map.of("status", "200"));
                }
                break;
            case "advert.example":
            case "config.example":
                if (get && path.equals("/ServerLink/server/getUrl4codeAndType")) {
                    String code = q.get("code");
                    if (configFile(code) == null) return Reply.ok(Map.of("code", 404));
                    return Reply.ok(Map.of("code", 200, "data", "https://" + host + "/config/" + code + ".json"));
                }
                if (get && path.startsWith("/config/") && path.endsWith(".json")) {
                    String file = configFile(path.substring("/config/".length(), path.length() - ".json".length()));
                    if (file != null) return new Reply(200, file);
                }
                break;
            case "app.adjust.com": {
                // Adjust's endpoint: every package (session, event, click, attribution) is taken,
                // and the device gets an adid of its own.
                String device = query(get ? ex.getRequestURI().getRawQuery() : body).get("android_uuid");
                return Reply.ok(Map.of("adid", "adid-" + Integer.toHexString(String.valueOf(device).hashCode()),
                        "message", "ok"));
            }
            default:
                break;
        }
        return Reply.of(404, Map.of("status", "404", "message", "no such path"));
    }

    // ---- game server: accounts ----

    private static Reply login(JSONObject b) {
        String type = b.getString("loginType");
        String accountId = b.getString("accountId");
        String deviceId = b.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) return Reply.of(400, Map.of("status", "400", "message", "no deviceId"));
        User user;
        if (type == null || type.isEmpty()) {
            user = tourist(deviceId);
        } else if (BIND_TYPES.contains(type) && accountId != null && !accountId.isEmpty()) {
            user = byAccount.get(type + " " + accountId);
            if (user == null) {
                user = tourist(deviceId);
                bindAccount(user, type, accountId);
            }
        } else {
            return Reply.of(400, Map.of("status", "400", "message", "bad loginType or accountId"));
        }
        JSONObject reply = session(user);
        reply.put("points", user.gems);
        reply.put("googleBind", user.accounts.containsKey("google_bind") ? "1" : "0");
        reply.put("facebookBind", user.accounts.containsKey("facebook_bind") ? "1" : "0");
        reply.put("vkBind", user.accounts.containsKey("vk_bind") ? "1" : "0");
        return Reply.ok(reply);
    }

    private static Reply loginWithUserId(JSONObject b) {
        User user = users.get(b.getString("userId"));
        if (user == null) return Reply.of(404, Map.of("status", "404", "message", "unknown user"));
        return Reply.ok(session(user));
    }

    private static Reply bind(JSONObject b) {
        String type = b.getString("thirdAccountType");
        String accountId = b.getString("thirdAccountId");
        if (!BIND_TYPES.contains(type) || accountId == null || accountId.isEmpty())
            return Reply.of(400, Map.of("status", "400", "message", "bad thirdAccountType or thirdAccountId"));
        User user = byAccount.get(type + " " + accountId);
        if (user == null) {
            user = users.get(b.getString("userId"));
            if (user == null) return Reply.of(404, Map.of("status", "404", "message", "unknown user"));
            bindAccount(user, type, accountId);
        }
        JSONObject reply = session(user);
        reply.put("gameData", user.data);
        return Reply.ok(reply);
    }

    private static User tourist(String deviceId) {
        return touristByDevice.computeIfAbsent(deviceId, d -> {
            User user = new User();
            users.put(user.userId, user);
            byUuid.put(user.uuid, user);
            return user;
        });
    }

    private static void bindAccount(User user, String type, String accountId) {
        String old = user.accounts.put(type, accountId);
        if (old != null) byAccount.remove(type + " " + old);
        byAccount.put(type + " " + accountId, user);
    }

    /** A new login: a fresh token (the older one stops working) and the login time. */
    private static JSONObject session(User user) {
        if (user.token != null) byToken.remove(user.token);
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.loginTime = String.valueOf(System.currentTimeMillis() / 1000);
        byToken.put(user.token, user);
        JSONObject reply = new JSONObject(true);
        reply.put("uuid", user.uuid);
        reply.put("token", user.token);
        reply.put("userId", user.userId);
        reply.put("loginTime", user.loginTime);
        return reply;
    }

    private static User tokenUser(String token) {
        return token == null ? null : byToken.get(token);
    }

    /** The token's user when it is also the user of this uuid, else null. */
    private static User tokenUser(String token, String uuid) {
        User user = tokenUser(token);
        return user != null && user.uuid.equals(uuid) ? user : null;
    }

    private static final Map<String, String> UNAUTHORIZED = Map.of("status", "401", "errorCode", "2001");

    // ---- game server: data ----

    private static Reply uploadData(String token, JSONObject b) {
        User user = tokenUser(token, b.getString("uuid"));
        if (user == null) return Reply.ok(UNAUTHORIZED);
        user.data = b.getString("data");
        return Reply.ok(Map.of("status", "200"));
    }

    private static Reply requestData(String token, String userIdHeader, String uuid) {
        User user = tokenUser(token, uuid);
        if (user == null || !user.userId.equals(userIdHeader)) return Reply.of(401, UNAUTHORIZED);
        JSONObject reply = new JSONObject();
        reply.put("data", user.data);
        return new Reply(200, JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue));
    }

    private static Reply clearData(String token, String uuid) {
        User user = tokenUser(token, uuid);
        if (user == null) return Reply.of(401, UNAUTHORIZED);
        user.data = null;
        return Reply.ok(Map.of("status", "200"));
    }

    private static Reply addGems(String token, String gem) {
        User user = tokenUser(token);
        if (user == null) return Reply.of(401, UNAUTHORIZED);
        user.gems += Integer.parseInt(gem);
        return Reply.ok(Map.of("status", "200", "data", Map.of("gem", user.gems)));
    }

    /** Codes from standin/redeem_codes.json; a reward "gem:N" adds N gems to the user. */
    private static Reply redeem(String token, JSONObject b) {
        User user = tokenUser(token, b.getString("uuid"));
        if (user == null) return Reply.of(401, UNAUTHORIZED);
        String code = b.getString("code");
        String reward = code == null ? null : JSON.parseObject(resource("standin/redeem_codes.json")).getString(code);
        if (reward == null)
            return Reply.of(400, Map.of("status", "400", "errorCode", "3001", "message", "unknown code"));
        if (!user.claimedCodes.add(code))
            return Reply.of(400, Map.of("status", "400", "errorCode", "3002", "message", "already claimed"));
        if (reward.startsWith("gem:")) user.gems += Integer.parseInt(reward.substring(4));
        return Reply.ok(Map.of("status", "200", "data", Map.of("code", code, "reward", reward)));
    }

    // ---- game server: payment ----

    private static Reply createRecharge(String token, JSONObject b) {
        if (tokenUser(token) == null) return Reply.ok(UNAUTHORIZED);
        return Reply.ok(Map.of("status", "200",
                "data", Map.of("serialId", "GO" + ids.incrementAndGet(), "amountUsd", amount(b))));
    }

    /** serialId is a game order id (the pay order's rechargeId) or a pay serial id of this user. */
    private static Reply cost(String token, JSONObject b) {
        User user = tokenUser(token);
        if (user == null) return Reply.ok(UNAUTHORIZED);
        String serialId = b.getString("serialId");
        for (PayOrder order : payOrders.values()) {
            if (order.userId.equals(user.userId) && order.verified && !order.costed
                    && (order.serialId.equals(serialId) || order.rechargeId.equals(serialId))) {
                order.costed = true;
                return Reply.ok(Map.of("status", "200", "data", Map.of("state", 1, "data", order.productId)));
            }
        }
        return Reply.ok(Map.of("status", "200", "errorCode", "4001", "data", Map.of("state", 0)));
    }

    /** Verifies the store's purchases of this user, then lists every verified order not yet costed. */
    private static Reply replenish(String token, JSONObject b) {
        User user = tokenUser(token);
        if (user == null) return Reply.ok(UNAUTHORIZED);
        JSONArray orderList = b.getJSONArray("orderList");
        for (int i = 0; orderList != null && i < orderList.size(); i++) {
            JSONObject item = orderList.getJSONObject(i);
            String dataJson = item.getString("dataJson");
            JSONObject purchase = JSON.parseObject(dataJson);
            PayOrder order = payOrders.get(purchase.getString("obfuscatedProfileId"));
            if (order != null && order.userId.equals(user.userId)
                    && order.productId.equals(purchase.getString("productId"))
                    && sign(dataJson).equals(item.getString("sign"))) {
                order.verified = true;
                order.storeOrderId = purchase.getString("orderId");
            }
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (PayOrder order : payOrders.values()) {
            if (order.userId.equals(user.userId) && order.verified && !order.costed) {
                list.add(Map.of("serialId", order.serialId, "productId", order.productId,
                        "orderId", String.valueOf(order.storeOrderId)));
            }
        }
        return Reply.ok(Map.of("status", "200", "data", list));
    }

    // ---- payment server ----

    private static Reply payCreate(JSONObject b) {
        PayOrder order = new PayOrder();
        order.serialId = "SN" + ids.incrementAndGet();
        order.userId = b.getString("userId");
        order.rechargeId = b.getString("rechargeId");
        order.productId = b.getString("productId");
        if (order.userId == null || order.rechargeId == null || order.productId == null)
            return Reply.ok(Map.of("status", "400", "message", "userId, rechargeId and productId are required"));
        payOrders.put(order.serialId, order);
        return Reply.ok(Map.of("status", "200", "data", Map.of("serialId", order.serialId, "amountUsd", amount(b))));
    }

    private static Reply payVerify(JSONObject b) {
        String serialId = b.getString("serialId");
        String dataJson = b.getString("dataJson");
        PayOrder order = serialId == null ? null : payOrders.get(serialId);
        if (order == null) return Reply.ok(Map.of("status", "400", "message", "unknown order " + serialId));
        if (dataJson == null) return Reply.ok(Map.of("status", "400", "message", "no purchase data"));
        JSONObject purchase = JSON.parseObject(dataJson);
        if (!serialId.equals(purchase.getString("obfuscatedProfileId")))
            return Reply.ok(Map.of("status", "400", "message", "purchase is for another order"));
        if (!order.productId.equals(purchase.getString("productId")))
            return Reply.ok(Map.of("status", "400", "message", "purchase is for another product"));
        if (!sign(dataJson).equals(b.getString("sign")))
            return Reply.ok(Map.of("status", "400", "message", "bad signature"));
        order.verified = true;
        order.storeOrderId = purchase.getString("orderId");
        return Reply.ok(Map.of("status", "200"));
    }

    // ---- activity gateway ----

    private static Reply activities(String type) {
        JSONArray all = JSON.parseArray(resource("standin/activities.json"));
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            if (all.getJSONObject(i).getString("activityType").equals(type)) found.add(all.get(i));
        }
        if (found.isEmpty()) return Reply.of(404, Map.of("status", "404", "message", "no activities of type " + type));
        return Reply.ok(Map.of("data", found));
    }

    // ---- helpers ----

    /** The text of standin/config/<code>.json, or null when there is none. */
    private static String configFile(String code) {
        if (code == null || !code.matches("[A-Za-z0-9_-]+")) return null;
        return resource("standin/config/" + code + ".json");
    }

    private static String resource(String name) {
        try (InputStream in = StandInServers.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store stand-in's signature: Base64 of SHA-256 over the purchase JSON (UTF-8). */
    private static String sign(String dataJson) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(dataJson.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigDecimal amount(JSONObject b) {
        return new BigDecimal(b.getString("amount"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }
}
