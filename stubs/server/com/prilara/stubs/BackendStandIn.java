// Stand-in for the app's backend HTTP API (what ApiClient, AuthApi, UserApi and WebPayActivity call).
// A small server on the JDK's com.sun.net.httpserver doing the real work on its own in-memory store:
// accounts made on first sign-in, access and refresh tokens it issues and checks (401 for an expired or
// unknown access token), the profile with nickname and membershipExpireAt, password change, phone code
// (sent to an SMS outbox here) and binding, account deletion. It checks the ID tokens of the sign-in
// stand-in (stubs/android/com/prilara/stubs/signin/IdTokens.java) by their shared key.
// Payment is billing, so it is a plain stand-in: orders are created with a page URL on this server and
// their status stays unpaid (0).
// Start: java ... com.prilara.stubs.BackendStandIn [port] [access-token-seconds]; the app reaches it
// through SharedPreferences backend_settings/backend_api_base = http://127.0.0.1:<port>/
package com.prilara.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStandIn {
    /** Shared with the sign-in stand-in (IdTokens.KEY). */
    static final String ID_TOKEN_KEY = "sign-in-stand-in-key";
    static final String FIREBASE_ISSUER = "https://securetoken.google.com/stand-in";
    static final String GOOGLE_ISSUER = "https://accounts.google.com";
    /** The app's default_web_client_id: Google ID tokens must be issued for it. */
    static final String WEB_CLIENT_ID = "prilara-web-client.local";

    public static class User {
        public final String id = UUID.randomUUID().toString();
        public String email;
        public String password;
        public String nickname;
        public String avatar;
        public String phone;
        public String membershipExpireAt;
    }

    public static class Order {
        public String orderId;
        public String orderNo;
        public String userId;
        public String provider;
        public String planId;
        public String planName;
        public double amount;
        public String currency;
        /** 0 unpaid, 1 paid; the stand-in never takes payment. */
        public int status;
    }

    private static class Plan {
        final String name;
        final double cny;
        final double usd;
        Plan(String name, double cny, double usd) { this.name = name; this.cny = cny; this.usd = usd; }
    }

    private static final Map<String, Plan> PLANS = new HashMap<>();
    static {
        PLANS.put("trial_month", new Plan("体验版", 9.9, 1.99));
        PLANS.put("standard_month", new Plan("标准版", 19.9, 2.99));
        PLANS.put("pro_month", new Plan("高级版", 39.9, 5.99));
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Duration accessTokenTtl;
    private final HttpServer server;
    private double detectorThreshold = 0.25;
    private final AtomicInteger orderSeq = new AtomicInteger();

    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, String> accessUser = new HashMap<>();
    private final Map<String, String> refreshUser = new HashMap<>();
    /** userId -> {phone, code} of the last code sent */
    private final Map<String, String[]> pendingPhoneCodes = new HashMap<>();
    private final Map<String, List<String>> smsOutbox = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    public BackendStandIn(int port, Duration accessTokenTtl) throws IOException {
        this.accessTokenTtl = accessTokenTtl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public BackendStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- the store, as an operator sees it ----

    public synchronized User findUserByEmail(String email) {
        for (User u : usersById.values()) if (u.email.equals(email)) return u;
        return null;
    }

    public synchronized void setMembershipExpireAt(String email, String isoDateTime) {
        findUserByEmail(email).membershipExpireAt = isoDateTime;
    }

    public synchronized void setDetectorThreshold(double threshold) {
        detectorThreshold = threshold;
    }

    public synchronized List<String> smsSentTo(String phone) {
        return new ArrayList<>(smsOutbox.getOrDefault(phone, Collections.emptyList()));
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** "METHOD /path" of every request received, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requestLog.add(method + " " + path);
            }
            JsonObject body = "POST".equals(method) ? readJson(ex) : new JsonObject();
            Object[] reply;
            synchronized (this) {
                reply = route(ex, method, path, body);
            }
            if (reply[1] instanceof String) {
                send(ex, (Integer) reply[0], "text/html; charset=utf-8", (String) reply[1]);
            } else {
                send(ex, (Integer) reply[0], "application/json; charset=utf-8", gson.toJson(reply[1]));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(error(String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private Object[] route(HttpExchange ex, String method, String path, JsonObject body) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if ("POST".equals(method)) {
            switch (p) {
                case "api/auth/firebase": return firebaseSignin(body);
                case "api/auth/google": return googleSignin(body);
                case "api/auth/email/register": return emailRegister(body);
                case "api/auth/refresh": return refresh(body);
            }
        }
        if (p.startsWith("pay/")) return payPage(p.substring(4));
        if (p.equals("api/paypal/return") || p.equals("api/paypal/cancel")) {
            return reply(200, "<html><head><title>PayPal</title></head><body>已返回应用，订单未支付</body></html>");
        }
        if ("GET".equals(method) && p.equals("api/detector/config")) {
            return reply(200, Collections.singletonMap("threshold", detectorThreshold));
        }
        User user = authenticate(ex);
        if (user == null) return reply(401, error("invalid_token"));
        if ("GET".equals(method) && p.equals("api/user/profile")) return reply(200, profile(user));
        if ("POST".equals(method)) {
            switch (p) {
                case "api/user/password": return changePassword(user, body);
                case "api/user/phone/code": return sendPhoneCode(user, body);
                case "api/user/phone/bind": return bindPhone(user, body);
                case "api/wechat/h5/create": return createOrder(user, body, "wechat", "mwebUrl");
                case "api/alipay/h5/create": return createOrder(user, body, "alipay", "wapUrl");
                case "api/alipay/precreate": return createOrder(user, body, "alipay_qr", "codeUrl");
                case "api/paypal/create": return createOrder(user, body, "paypal", "approvalUrl");
            }
        }
        if ("DELETE".equals(method) && p.equals("api/user/account")) return deleteAccount(user);
        if ("GET".equals(method) && p.startsWith("api/order/status/")) {
            Order o = orders.get(p.substring("api/order/status/".length()));
            if (o == null || !o.userId.equals(user.id)) return reply(404, error("order_not_found"));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("orderId", o.orderId);
            r.put("orderNo", o.orderNo);
            r.put("status", o.status);
            r.put("membership", null);
            return reply(200, r);
        }
        return reply(404, error("not_found"));
    }

    // ---- sign-in ----

    private Object[] firebaseSignin(JsonObject body) {
        JsonObject claims = verifyIdToken(str(body, "idToken"), FIREBASE_ISSUER, null);
        if (claims == null) return reply(401, error("invalid_id_token"));
        if (!claims.has("email_verified") || !claims.get("email_verified").getAsBoolean()) {
            return reply(403, error("email_not_verified"));
        }
        return tokensFor(findOrCreate(str(claims, "email"), str(claims, "name")));
    }

    private Object[] googleSignin(JsonObject body) {
        JsonObject claims = verifyIdToken(str(body, "idToken"), GOOGLE_ISSUER, WEB_CLIENT_ID);
        if (claims == null) return reply(401, error("invalid_id_token"));
        return tokensFor(findOrCreate(str(claims, "email"), str(claims, "name")));
    }

    private Object[] emailRegister(JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return reply(400, error("invalid_email_or_password"));
        }
        if (findUserByEmail(email) != null) return reply(409, error("email_already_registered"));
        User u = findOrCreate(email, str(body, "nickname"));
        u.password = password;
        return tokensFor(u);
    }

    private Object[] refresh(JsonObject body) {
        String userId = refreshUser.get(str(body, "refreshToken"));
        if (userId == null) return reply(401, error("invalid_refresh_token"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("accessToken", newAccessToken(userId));
        r.put("refreshToken", str(body, "refreshToken"));
        return reply(200, r);
    }

    private User findOrCreate(String email, String nickname) {
        User u = findUserByEmail(email);
        if (u == null) {
            u = new User();
            u.email = email;
            u.nickname = (nickname == null || nickname.trim().isEmpty()) ? email.substring(0, email.indexOf('@')) : nickname.trim();
            usersById.put(u.id, u);
        }
        return u;
    }

    private Object[] tokensFor(User u) {
        String refreshToken = randomToken();
        refreshUser.put(refreshToken, u.id);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("accessToken", newAccessToken(u.id));
        r.put("refreshToken", refreshToken);
        r.put("user", profile(u));
        return reply(200, r);
    }

    private String newAccessToken(String userId) {
        String token = randomToken();
        accessUser.put(token, userId);
        accessExpiry.put(token, System.currentTimeMillis() + accessTokenTtl.toMillis());
        return token;
    }

    private User authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring(7);
        Long expiry = accessExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) return null;
        return usersById.get(accessUser.get(token));
    }

    /** The claims of a valid token from the sign-in stand-in, or null. */
    private JsonObject verifyIdToken(String token, String issuer, String audience) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ID_TOKEN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            // The signature here is an HMAC-SHA256 over header and payload with the shared key,
            // and the header's algorithm is never read. Real Google and Firebase ID tokens are
            // RS256-signed and are checked against Google's public keys instead.
            if (!java.security.MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!issuer.equals(str(claims, "iss"))) return null;
            // Firebase sign-in passes a null audience, so aud goes unchecked there, unlike
            // Firebase ID token verification, which requires aud to be the project ID. Issuer,
            // expiry and an email claim are the only other checks, with no iat or auth_time test.
            if (audience != null && !audience.equals(str(claims, "aud"))) return null;
            if (claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) return null;
            if (str(claims, "email") == null) return null;
            return claims;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- the signed-in user ----

    private Map<String, Object> profile(User u) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", u.id);
        r.put("email", u.email);
        r.put("nickname", u.nickname);
        r.put("avatar", u.avatar);
        r.put("phone", u.phone);
        r.put("membershipExpireAt", u.membershipExpireAt);
        return r;
    }

    private Object[] changePassword(User u, JsonObject body) {
        String current = str(body, "currentPassword");
        String next = str(body, "newPassword");
        if (u.password == null) return reply(400, result(false, "该账户未设置密码"));
        if (!u.password.equals(current)) return reply(400, result(false, "当前密码错误"));
        if (next == null || next.length() < 6) return reply(400, result(false, "新密码至少6位"));
        u.password = next;
        return reply(200, result(true, "密码已修改"));
    }

    private Object[] sendPhoneCode(User u, JsonObject body) {
        String phone = str(body, "phone");
        if (phone == null || !phone.matches("\\+?\\d{6,15}")) return reply(400, result(false, "手机号格式不正确"));
        String code = String.format("%06d", random.nextInt(1000000));
        pendingPhoneCodes.put(u.id, new String[]{phone, code});
        smsOutbox.computeIfAbsent(phone, k -> new ArrayList<>()).add("验证码：" + code);
        return reply(200, result(true, "验证码已发送"));
    }

    private Object[] bindPhone(User u, JsonObject body) {
        String[] pending = pendingPhoneCodes.get(u.id);
        if (pending == null || !pending[0].equals(str(body, "phone")) || !pending[1].equals(str(body, "code"))) {
            return reply(400, result(false, "验证码错误"));
        }
        pendingPhoneCodes.remove(u.id);
        u.phone = pending[0];
        return reply(200, result(true, "手机号已绑定"));
    }

    private Object[] deleteAccount(User u) {
        usersById.remove(u.id);
        accessUser.values().removeIf(u.id::equals);
        refreshUser.values().removeIf(u.id::equals);
        pendingPhoneCodes.remove(u.id);
        return reply(200, result(true, "账户已注销"));
    }

    // ---- payment (plain stand-in) ----

    private Object[] createOrder(User u, JsonObject body, String provider, String urlField) {
        Plan plan = PLANS.get(str(body, "planId"));
        if (plan == null) return reply(400, error("unknown_plan"));
        Order o = new Order();
        o.orderId = UUID.randomUUID().toString();
        o.orderNo = "SO" + System.currentTimeMillis() + orderSeq.incrementAndGet();
        o.userId = u.id;
        o.provider = provider;
        o.planId = str(body, "planId");
        o.planName = plan.name;
        o.currency = provider.equals("paypal") ? "USD" : "CNY";
        o.amount = provider.equals("paypal") ? plan.usd : plan.cny;
        orders.put(o.orderId, o);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("orderId", o.orderId);
        r.put("orderNo", o.orderNo);
        r.put("planName", o.planName);
        r.put("amount", o.amount);
        r.put("currency", o.currency);
        r.put(urlField, baseUrl() + "pay/" + provider + "/" + o.orderId);
        return reply(200, r);
    }

    private Object[] payPage(String rest) {
        Order o = orders.get(rest.substring(rest.indexOf('/') + 1));
        if (o == null) return reply(404, "<html><body>订单不存在</body></html>");
        String links = o.provider.equals("paypal")
                ? "<p><a href=\"" + baseUrl() + "api/paypal/return?orderId=" + o.orderId + "\">返回应用</a> "
                  + "<a href=\"" + baseUrl() + "api/paypal/cancel?orderId=" + o.orderId + "\">取消</a></p>"
                : "";
        return reply(200, "<html><head><title>" + o.planName + "</title></head><body><h3>支付（替身）</h3><p>订单 "
                + o.orderNo + "：" + o.amount + " " + o.currency + "，状态：未支付</p>" + links + "</body></html>");
    }

    // ---- helpers ----

    private static Object[] reply(int code, Object body) {
        return new Object[]{code, body};
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", message);
        return r;
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("message", message);
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long ttl = args.length > 1 ? Long.parseLong(args[1]) : 900;
        BackendStandIn backend = new BackendStandIn(port, Duration.ofSeconds(ttl)).start();
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }
}
