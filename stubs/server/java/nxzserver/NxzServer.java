/*
 * Stand-in for the app's API server: a small in-memory server (JDK com.sun.net.httpserver + Gson)
 * that answers the API the app's client uses (SMS code, phone and WeChat login, bind
 * phone, user info, WeChat Pay and Alipay orders, bills, bind/unbind WeChat, feedback, version check
 * and the apk download). All data lives in memory and is lost on restart. SMS codes are printed to
 * stdout as a gateway would deliver them. No payment provider exists: an order is paid when the
 * payment stand-ins (stubs/java) post the provider's notification to /api/v1/pay/notify.
 * Start: main (port 18088 or args[0]); tests: start(port) / stop().
 */
package nxzserver;

import com.google.gson.*;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.zip.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NxzServer {

    public static final int DEFAULT_PORT = 18088;
    /** Auth codes of the WeChat sign-in stand-in look like "wxcode-<openid>". */
    public static final String WECHAT_CODE_PREFIX = "wxcode-";
    /** Merchant settings the payment payloads are built with. */
    public static final String WECHAT_APP_ID = "wxnxzstandin0001";
    public static final String WECHAT_PARTNER_ID = "1900000109";
    public static final String ALIPAY_APP_ID = "2021000000000001";
    /** A bought membership lasts this long (seconds). */
    private static final long MEMBERSHIP_SECONDS = 365L * 24 * 3600;

    // What /api/v1/app/version offers; reset() restores these, tests may change them.
    public static volatile int versionCode;
    public static volatile String versionName;
    public static volatile List<String> versionRemark;
    public static volatile int versionPid;
    public static volatile int versionAuditing;
    /** null: the apk served at http://localhost:<port>/download/nxz.apk; else sent as is (e.g. ""). */
    public static volatile String versionUrl;
    public static volatile byte[] apkBytes;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static final Map<String, Goods> GOODS = new HashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();     // phone → SMS code
    private static final Map<String, User> users = new ConcurrentHashMap<>();       // uid → user
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();    // token → uid
    private static final List<Bill> bills = new CopyOnWriteArrayList<>();
    private static final List<Map<String, Object>> feedbacks = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static int port = DEFAULT_PORT;
    private static byte[] signKey;

    static {
        String[] memberships = {"Photo", "Video", "Audio", "Document"};
        for (int i = 0; i < 4; i++) {
            goods(100146 + i, memberships[i] + " recovery membership", "68.00", i + 1);
        }
        goods(100150, "Super membership", "128.00", 5);
        goods(100238, "Super membership upgrade", "60.00", 5);
        String[] services = {"WeChat", "SMS", "WeChat ID", "Call log", "Contacts", "U-disk"};
        for (int i = 0; i < 6; i++) {
            goods(100151 + i, services[i] + " recovery service, queue detection", "88.00", 0);
            goods(100157 + i, services[i] + " recovery service, priority detection", "128.00", 0);
        }
        reset();
    }

    public static void main(String[] args) throws Exception {
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("nxz server stand-in listening on http://localhost:" + p + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(NxzServer::stop));
        Thread.currentThread().join();
    }

    /** Starts (or restarts) the server with empty data and default settings; port 0 picks a free one. */
    public static synchronized int start(int requestedPort) throws IOException {
        stop();
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", requestedPort), 0);
        server.createContext("/", NxzServer::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Clears users, codes, bills and feedback, and restores the version settings. */
    public static void reset() {
        synchronized (LOCK) {
            codes.clear();
            users.clear();
            tokens.clear();
            bills.clear();
            feedbacks.clear();
            signKey = new byte[32];
            RANDOM.nextBytes(signKey);
            setVersion(27, "1.1.7", "Bug fixes and improvements");
            versionPid = 1;
            versionAuditing = 0;
            versionUrl = null;
            apkBytes = makeApk();
        }
    }

    public static int port() {
        return port;
    }

    public static String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    /** The SMS code last sent to the phone and not used yet, or null. */
    public static String lastCode(String phone) {
        return codes.get(phone);
    }

    public static void setVersion(int code, String name, String... remark) {
        versionCode = code;
        versionName = name;
        versionRemark = new ArrayList<>(Arrays.asList(remark));
    }

    /** The feedback received so far (phone, subject, content), oldest first. */
    public static List<Map<String, Object>> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status = 200;
        try {
            if ("GET /download/nxz.apk".equals(call)) {
                send(ex, 200, "application/vnd.android.package-archive", apkBytes);
            } else {
                JsonObject body = parseBody(ex);
                Map<String, Object> result;
                synchronized (LOCK) {
                    result = body == null ? result(400, "the request body must be a JSON object", null)
                            : route(call, body, query(ex), ex.getRequestHeaders().getFirst("Authorization"));
                }
                int httpStatus = result == null ? 404 : 200;
                result = result != null ? result : result(404, "no such API: " + call, null);
                status = (Integer) result.get("status");
                send(ex, httpStatus, "application/json; charset=utf-8", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
        System.out.println("[nxz-server] " + call + " -> " + status);
    }

    /** Answers one API call ("METHOD /path"); null when it names no API. */
    private static Map<String, Object> route(String call, JsonObject body, Map<String, String> query, String auth) {
        User user = null;
        if (call.contains(" /api/v1/user/") || call.contains(" /api/v1/order/")) {
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            user = users.get(tokens.getOrDefault(token, ""));
            if (user == null) {
                return result(401, "please log in first", null);
            }
        }
        boolean withPhone = Arrays.asList("POST /api/v1/sms/code", "POST /api/v1/auth/login", "POST /api/v1/user/phone",
                "POST /api/v1/feedback").contains(call);
        if (withPhone && !validPhone(str(body, "phone"))) {
            return result(400, "the phone number must have 11 digits", null);
        }
        switch (call) {
            case "POST /api/v1/sms/code": return sendCode(str(body, "phone"), str(body, "scene"));
            case "POST /api/v1/auth/login":
                return login(str(body, "phone"), str(body, "code"), str(body, "device_id"));
            case "POST /api/v1/auth/wechat": return wechatLogin(str(body, "code"), str(body, "device_id"));
            case "POST /api/v1/user/phone": return bindPhone(user, str(body, "phone"), str(body, "code"));
            case "GET /api/v1/user/info":
                user.login_time = now();
                return result(200, "ok", user);
            case "POST /api/v1/order/wechat": return createOrder(user, str(body, "goods_id"), 1);
            case "POST /api/v1/order/alipay": return createOrder(user, str(body, "goods_id"), 2);
            case "GET /api/v1/order/list": return orders(user, query.get("custom_oid"));
            case "POST /api/v1/user/wechat/bind": return bindWechat(user, str(body, "code"));
            case "POST /api/v1/user/wechat/unbind": return unbindWechat(user);
            case "POST /api/v1/feedback":
                return feedback(str(body, "phone"), str(body, "code"), str(body, "content"), str(body, "subject"));
            case "GET /api/v1/app/version": return result(200, "ok", version());
            case "POST /api/v1/pay/notify": return payNotify(str(body, "out_trade_no"), str(body, "prepayid"));
            default: return null;
        }
    }

    // ---- API ----

    private static Map<String, Object> sendCode(String phone, String scene) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[SMS to " + phone + "] your nxz verification code is " + code + " (" + scene + ")");
        return result(200, "code sent", null);
    }

    /** True when the code is the one last sent to the phone; a matching code is used up. */
    private static boolean useCode(String phone, String code) {
        return phone != null && code != null && codes.remove(phone, code);
    }

    private static Map<String, Object> login(String phone, String code, String deviceId) {
        if (!useCode(phone, code)) {
            return result(400, "wrong verification code", null);
        }
        User user = findUser(u -> phone.equals(u.phone));
        if (user == null) {
            user = newUser();
            user.phone = phone;
        }
        return signIn(user, deviceId);
    }

    private static Map<String, Object> wechatLogin(String code, String deviceId) {
        String openid = openid(code);
        if (openid == null) {
            return result(400, "invalid WeChat auth code", null);
        }
        User user = findUser(u -> thirdInfo(u, openid) != null);
        if (user == null) {
            user = newUser();
            user.third_user_info.add(newThirdInfo(openid));
        }
        return signIn(user, deviceId);
    }

    private static Map<String, Object> bindPhone(User user, String phone, String code) {
        User owner = findUser(u -> phone.equals(u.phone));
        if (owner != null && owner != user) {
            return result(400, "this phone number belongs to another account", null);
        }
        if (!useCode(phone, code)) {
            return result(400, "wrong verification code", null);
        }
        user.phone = phone;
        user.login_time = now();
        return result(200, "phone bound", user);
    }

    private static Map<String, Object> createOrder(User user, String goodsId, int paymentType) {
        Goods goods = goodsId == null ? null : GOODS.get(goodsId);
        if (goods == null) {
            return result(400, "unknown goods: " + goodsId, null);
        }
        Bill bill = new Bill();
        bill.uid = user.uid;
        bill.create_time = now();
        bill.action_time = bill.create_time;
        bill.goods_id = goodsId;
        bill.goods_name = goods.name;
        bill.amount = goods.price;
        bill.payment_type = paymentType;
        bill.custom_oid = new SimpleDateFormat("'NXZ'yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        if (paymentType == 1) {
            bill.wxpay_body = wechatBody(bill);
        } else {
            bill.alipay_body = alipayOrder(bill);
        }
        bills.add(bill);
        Object body = paymentType == 1 ? bill.wxpay_body : bill.alipay_body;
        return result(200, "order created", map("body", body, "custom_oid", bill.custom_oid));
    }

    /** The user's bills, newest first, or the one with customOid. */
    private static Map<String, Object> orders(User user, String customOid) {
        List<Bill> list = new ArrayList<>();
        for (Bill bill : bills) {
            if (bill.uid.equals(user.uid) && (customOid == null || bill.custom_oid.equals(customOid))) {
                list.add(0, bill);
            }
        }
        boolean missing = customOid != null && list.isEmpty();
        return result(missing ? 404 : 200, missing ? "no such order" : "ok", map("order", list));
    }

    private static Map<String, Object> bindWechat(User user, String code) {
        String openid = openid(code);
        if (openid == null) {
            return result(400, "invalid WeChat auth code", null);
        }
        User owner = findUser(u -> thirdInfo(u, openid) != null);
        if (owner != null && owner != user) {
            return result(400, "this WeChat account is bound to another account", null);
        }
        ThirdInfo info = owner == null ? newThirdInfo(openid) : thirdInfo(user, openid);
        user.third_user_info.clear();
        user.third_user_info.add(info);
        return result(200, "WeChat bound", info);
    }

    private static Map<String, Object> unbindWechat(User user) {
        if (user.phone == null) {
            return result(400, "bind a phone number before unbinding WeChat", null);
        }
        user.third_user_info.clear();
        return result(200, "WeChat unbound", null);
    }

    /**
     * The payment provider's notification: the unpaid bill with that order number (Alipay) or
     * prepay id (WeChat Pay) is paid, and the membership its goods stand for is granted or extended.
     */
    private static Map<String, Object> payNotify(String outTradeNo, String prepayId) {
        for (Bill bill : bills) {
            boolean match = bill.custom_oid.equals(outTradeNo)
                    || bill.wxpay_body != null && bill.wxpay_body.prepayid.equals(prepayId);
            if (!match || bill.status != 0) {
                continue;
            }
            bill.status = 1;
            bill.action_time = now();
            int func = GOODS.get(bill.goods_id).func;
            User user = users.get(bill.uid);
            if (func > 0 && user != null) {
                Vip vip = user.vips.stream().filter(v -> v.func == func).findFirst().orElse(null);
                if (vip == null) {
                    vip = new Vip();
                    vip.func = func;
                    user.vips.add(vip);
                }
                vip.expire_time = Math.max(now(), vip.expire_time) + MEMBERSHIP_SECONDS;
            }
            return result(200, "paid", null);
        }
        return result(404, "no such unpaid order", null);
    }

    private static Map<String, Object> feedback(String phone, String code, String content, String subject) {
        if (!useCode(phone, code)) {
            return result(401, "wrong verification code", null);
        }
        if (content == null || content.trim().isEmpty()) {
            return result(400, "the feedback is empty", null);
        }
        feedbacks.add(map("phone", phone, "subject", subject, "content", content));
        System.out.println("[feedback from " + phone + "] " + subject + ": " + content);
        return result(200, "thank you for the feedback", null);
    }

    private static Map<String, Object> version() {
        int size = apkBytes.length;
        String sizeText = size < 1 << 20 ? String.format(Locale.ROOT, "%.1f KB", size / 1024.0)
                : String.format(Locale.ROOT, "%.1f MB", size / (1024.0 * 1024));
        return map("pid", versionPid, "version_code", versionCode, "auditing", versionAuditing,
                "url", versionUrl != null ? versionUrl : baseUrl() + "download/nxz.apk",
                "remark", versionRemark, "size", sizeText, "version", versionName);
    }

    // ---- users ----

    private static User newUser() {
        User user = new User();
        do {
            user.uid = String.valueOf(100000000000L + (long) (RANDOM.nextDouble() * 899999999999L));
        } while (users.containsKey(user.uid));
        users.put(user.uid, user);
        return user;
    }

    private static Map<String, Object> signIn(User user, String deviceId) {
        user.token = randomHex(16);
        user.device_id = deviceId;
        user.login_time = now();
        tokens.put(user.token, user.uid);
        return result(200, "login succeeded", user);
    }

    private static User findUser(Predicate<User> test) {
        return users.values().stream().filter(test).findFirst().orElse(null);
    }

    private static ThirdInfo thirdInfo(User user, String openid) {
        return user.third_user_info.stream().filter(t -> openid.equals(t.openid)).findFirst().orElse(null);
    }

    private static ThirdInfo newThirdInfo(String openid) {
        ThirdInfo info = new ThirdInfo();
        info.openid = openid;
        info.username = "WeChat user " + openid;
        info.platform = "1";
        info.head_img_url = "";
        return info;
    }

    private static String openid(String code) {
        boolean ok = code != null && code.startsWith(WECHAT_CODE_PREFIX) && code.length() > WECHAT_CODE_PREFIX.length();
        return ok ? code.substring(WECHAT_CODE_PREFIX.length()) : null;
    }

    // ---- payment payloads, signed HMAC-SHA256 over the sorted pairs with the server's key ----

    /** WeChat Pay app request: the fields the SDK's PayReq takes. */
    private static WxBody wechatBody(Bill bill) {
        WxBody body = new WxBody();
        body.appid = WECHAT_APP_ID;
        body.partnerid = WECHAT_PARTNER_ID;
        // The prepay id is made here from the order number and random hex, whereas in WeChat Pay's
        // app flow the merchant's server gets it from WeChat Pay's unified order API.
        body.prepayid = "wx" + bill.custom_oid.substring(3) + randomHex(8);
        body.packageValue = "Sign=WXPay";
        body.noncestr = randomHex(16);
        body.timestamp = String.valueOf(now());
        String[] pairs = {"appid", body.appid, "noncestr", body.noncestr, "package", body.packageValue,
                "partnerid", body.partnerid, "prepayid", body.prepayid, "timestamp", body.timestamp};
        body.sign = sign(pairs(pairs, false)).toUpperCase(Locale.ROOT);
        return body;
    }

    /** Alipay app order string (method alipay.trade.app.pay), url-encoded as the SDK takes it. */
    private static String alipayOrder(Bill bill) {
        Map<String, Object> biz = map("out_trade_no", bill.custom_oid, "total_amount", bill.amount,
                "subject", bill.goods_name, "product_code", "QUICK_MSECURITY_PAY");
        String[] pairs = {"app_id", ALIPAY_APP_ID, "biz_content", GSON.toJson(biz), "charset", "utf-8",
                "method", "alipay.trade.app.pay", "sign_type", "HMAC-SHA256",
                "timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()),
                "version", "1.0"};
        // The order string is signed with HMAC-SHA256 under this server's random key, whereas
        // Alipay's app payment takes sign_type RSA2 or RSA, signed with the merchant's private
        // key.
        return pairs(pairs, true) + "&sign=" + sign(pairs(pairs, false));
    }

    /** "a=1&b=2" from name, value, ... pairs sorted by name, the values url-encoded when encode. */
    private static String pairs(String[] namesAndValues, boolean encode) {
        Map<String, String> sorted = new TreeMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            sorted.put(namesAndValues[i], encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
        }
        StringBuilder sb = new StringBuilder();
        sorted.forEach((name, value) -> sb.append(sb.length() == 0 ? "" : "&").append(name).append('=').append(value));
        return sb.toString();
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static Map<String, Object> result(int status, String msg, Object data) {
        return map("status", status, "msg", msg, "data", data);
    }

    /** An ordered JSON object from name, value, name, value, ... */
    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private static void send(HttpExchange ex, int httpStatus, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON object in the request body (an empty one for no body), or null when it is not one. */
    private static JsonObject parseBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            JsonElement element = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    /** A small zip (as an apk is) with a note and 64 KB of filler, so a download shows progress. */
    private static byte[] makeApk() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Update package served by the nxz server stand-in.\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("filler.bin"));
            byte[] filler = new byte[64 * 1024];
            RANDOM.nextBytes(filler);
            zip.write(filler);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void goods(int id, String name, String price, int func) {
        GOODS.put(String.valueOf(id), new Goods(name, price, func));
    }

    // ---- data; field names are the JSON names the app reads ----

    private static final class Goods {
        final String name, price;
        final int func; // the membership func it grants, 0 for a service

        Goods(String name, String price, int func) {
            this.name = name;
            this.price = price;
            this.func = func;
        }
    }

    private static final class User {
        String phone, token, device_id;
        long login_time;
        String uid;
        List<Vip> vips = new ArrayList<>();
        List<ThirdInfo> third_user_info = new ArrayList<>();
    }

    private static final class Vip {
        int func;
        long expire_time;
    }

    private static final class ThirdInfo {
        String username, openid, platform, head_img_url;
    }

    private static final class WxBody {
        String appid, noncestr;
        @SerializedName("package")
        String packageValue;
        String partnerid, prepayid, sign, timestamp;
    }

    private static final class Bill {
        transient String uid;
        long create_time;
        String goods_id, goods_name, amount;
        int status;
        long action_time;
        String custom_oid;
        int payment_type;
        String alipay_body;
        WxBody wxpay_body;
    }
}
