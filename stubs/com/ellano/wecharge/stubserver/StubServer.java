// Stand-in for the vendor's servers (app API, log server, and the partner server that signs charger
// commands). It replaces the backend that cannot be had, for the tests and the README's start command.
//
// - Plain JVM (JDK HttpServer + Gson), bound to 127.0.0.1 on an ephemeral port; state in memory,
//   seeded from stubs/backend-seed.json (shops, devices with price plans, versions, adverts).
// - Every path is a POST form relative to baseUrl(); replies are {"code":200,"message":"ok","data":...},
//   failures code 400/500 with a message, 1403 when a path needs a signed-in user and X-APP-TOKEN is unknown.
// - Signature: sign = md5(md5(k1=v1&k2=v2...) + signingKey), lowercase hex, over the form fields sorted by
//   key (the four xapp* fields included; taken from the X-APP-* headers when the form lacks them).
//   key/get is not signed by the app (it has no key yet) and always fails: the vendor's RSA-wrapped key
//   cannot be made, so the host stores the signing key in the app's preferences itself.
// - Payments stay unpaid; only a test's call to markPaid(orderId) pays an order.
// - Charger command (secret/key/verify, params data = hex the charger gave, mac_address, minute):
//   reply {"data":{"data":"<hex>"}} where the command is 7 bytes
//     [0x02, minutes >> 8, minutes & 0xFF, c0 ^ 0x5A, c1 ^ 0x5A, c2 ^ 0x5A, c3 ^ 0x5A]
//   with c0..c3 the first four bytes of the charger's challenge (data). minute must be 1..65535 and the
//   challenge at least 4 bytes. The charger stand-in accepts exactly this command.
package com.ellano.wecharge.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int CODE_OK = 200;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_SERVER_ERROR = 500;
    public static final int CODE_TOKEN_INVALID = 1403;

    /** Shops farther than this from the asked position are not "near". */
    static final double NEAR_RADIUS_METERS = 50000;
    static final int ORDER_PAGE_SIZE = 10;

    /** Order states as the app reads them: 1 unpaid, 2 paid not started, 3 charging, 4 finished. */
    static final int STATUS_UNPAID = 1;
    static final int STATUS_PAID = 2;
    static final int STATUS_CHARGING = 3;
    static final int STATUS_FINISHED = 4;
    static final int STATUS_CANCELLED = 9;

    private final String signingKey;
    private final JsonObject seed;
    private final File seedDir;
    private HttpServer server;
    private ExecutorService executor;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();

    // ---- state (guarded by this) ----
    private final Map<String, JsonObject> shops = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, User> usersByMobile = new HashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    private final Map<String, byte[]> storedFiles = new HashMap<String, byte[]>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> logRecords = new ArrayList<Map<String, String>>();
    private long nextUserId = 1001;
    private long nextOrderId = 20190001;
    private int nextImageId = 1;

    private static class User {
        long userId;
        String mobile;
        String token;
    }

    private static class Order {
        long orderId;
        long userId;
        String mac;
        String shopId;
        String shopName;
        String priceId;
        int timeLength; // minutes
        int price;      // the seed's unit, shown by the app as price / 10 yuan
        String paymentType;
        long createdAt;
        long paidAt;    // ms, 0 while unpaid
        long useStart;  // ms, 0 until charging starts
        boolean cancelled;
    }

    /**
     * A server over the given seed file; files named in the seed (files/...) are served from its folder.
     */
    public StubServer(String signingKey, File seedFile) throws IOException {
        this.signingKey = signingKey;
        Reader reader = new InputStreamReader(new FileInputStream(seedFile), "UTF-8");
        try {
            this.seed = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        this.seedDir = seedFile.getAbsoluteFile().getParentFile();
        loadSeed();
    }

    /**
     * Starts a server with the default seed: the system property "stubserver.seed", else
     * stubs/backend-seed.json under the working folder.
     */
    public static StubServer start(String signingKey) throws IOException {
        StubServer stubServer = new StubServer(signingKey, defaultSeedFile());
        stubServer.start();
        return stubServer;
    }

    static File defaultSeedFile() {
        String property = System.getProperty("stubserver.seed");
        if (property != null && property.length() > 0) {
            return new File(property);
        }
        File file = new File("stubs/backend-seed.json");
        if (!file.exists()) {
            file = new File(System.getProperty("user.dir"), "stubs/backend-seed.json");
        }
        return file;
    }

    public synchronized StubServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    JsonObject reply = envelope(CODE_SERVER_ERROR, "服务器错误：" + e, null);
                    send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * The server root, e.g. http://127.0.0.1:41234/ ; every path is relative to it.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String signingKey() {
        return signingKey;
    }

    // ---- hooks for tests ----

    /** The last SMS code issued for this phone number, or null. */
    public synchronized String lastCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Pays an unpaid order, as the payment provider's notification would. */
    public synchronized boolean markPaid(long orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.cancelled || order.paidAt != 0) {
            return false;
        }
        order.paidAt = System.currentTimeMillis();
        return true;
    }

    /**
     * A 2G charger reports over its own link that it started the paid order of this device; the order
     * starts charging. Returns false when the device has no paid order waiting.
     */
    public synchronized boolean deviceStarted(String mac) {
        Order order = latestOrder(null, mac);
        if (order == null || status(order) != STATUS_PAID) {
            return false;
        }
        order.useStart = System.currentTimeMillis();
        return true;
    }

    /** The charge running on this device has used up its time: its order is finished. False when none runs. */
    public synchronized boolean chargeEnded(String mac) {
        Order order = latestOrder(null, mac);
        if (order == null || status(order) != STATUS_CHARGING) {
            return false;
        }
        order.useStart -= order.timeLength * 60000L;
        return true;
    }

    /** The order's status as the app reads it (1 unpaid, 2 paid, 3 charging, 4 finished, 9 cancelled), or -1. */
    public synchronized int orderStatus(long orderId) {
        Order order = orders.get(orderId);
        return order == null ? -1 : status(order);
    }

    /** Ids of all orders, oldest first. */
    public synchronized List<Long> orderIds() {
        return new ArrayList<Long>(orders.keySet());
    }

    /** Feedback forms received by feedback/submit, oldest first. */
    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<Map<String, String>>(feedbacks);
    }

    /** Statistics posts received on log/info (each has "type" pv or mv), oldest first. */
    public synchronized List<Map<String, String>> logRecords() {
        return new ArrayList<Map<String, String>>(logRecords);
    }

    /** Bytes stored by upload/image/v2 under the last part of its image_url, or null. */
    public synchronized byte[] uploadedImage(String imageUrl) {
        return storedFiles.get(imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
    }

    // ---- seed ----

    private void loadSeed() {
        for (JsonElement e : seed.getAsJsonArray("shops")) {
            JsonObject shop = e.getAsJsonObject();
            shops.put(shop.get("id").getAsString(), shop);
        }
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            devices.put(device.get("mac").getAsString().toUpperCase(), device);
        }
    }

    /** A seed URL: absolute ones stay, relative ones are served by this server. */
    private String url(String value) {
        if (value == null || value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return baseUrl() + value;
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange exchange) throws IOException {
        StubRequest request = new StubRequest(exchange);
        if ("GET".equals(request.method) && request.path.startsWith("files/")) {
            serveFile(exchange, request.path.substring("files/".length()));
            return;
        }
        JsonObject reply;
        if ("key/get".equals(request.path)) {
            // The vendor's RSA-wrapped key cannot be made here: the key service is unavailable.
            send(exchange, 503, "application/json; charset=utf-8",
                    gson.toJson(envelope(CODE_SERVER_ERROR, "密钥服务不可用", null)).getBytes("UTF-8"));
            return;
        } else if ("GET".equals(request.method) && "secret/key/verify".equals(request.path)) {
            // The raw-GATT screen asks the partner server with a plain unsigned GET.
            reply = handle(request, null);
        } else if (!"POST".equals(request.method)) {
            send(exchange, 405, "text/plain", "method not allowed".getBytes("UTF-8"));
            return;
        } else if (!signatureValid(request)) {
            reply = envelope(CODE_BAD_REQUEST, "签名错误", null);
        } else {
            reply = handle(request, request.header("X-APP-TOKEN"));
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", ("no such path: " + request.path).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = storedFiles.get(name);
        }
        File file = new File(new File(seedDir, "files"), name);
        if (bytes == null && !name.contains("..") && file.isFile()) {
            InputStream in = new FileInputStream(file);
            bytes = StubRequest.readAll(in);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", ("no such file: " + name).getBytes("UTF-8"));
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".html") ? "text/html; charset=utf-8"
                : lower.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    /**
     * The app's sign: the form fields (the four xapp* ones from the headers when the form lacks
     * them) sorted by key, joined "k=v" with "&", then md5(md5(joined) + signingKey).
     */
    private boolean signatureValid(StubRequest request) {
        String sign = request.header("X-APP-SIGN");
        if (sign == null) {
            return false;
        }
        TreeMap<String, String> signed = new TreeMap<String, String>(request.fields);
        putIfAbsent(signed, "xapptoken", request.header("X-APP-TOKEN"));
        putIfAbsent(signed, "xappmac", request.header("X-APP-MAC"));
        putIfAbsent(signed, "xappnonce", request.header("X-APP-NONCE"));
        putIfAbsent(signed, "xappplatform", request.header("X-APP-PLATFORM"));
        return sign.equalsIgnoreCase(sign(signed, signingKey));
    }

    private static void putIfAbsent(Map<String, String> map, String key, String value) {
        if (!map.containsKey(key) && value != null) {
            map.put(key, value);
        }
    }

    /** md5(md5(sorted k=v joined by &) + key), lowercase hex. */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5(md5(joined.toString()) + key);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return hex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] unhex(String text) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.add("data", data == null ? JsonNull.INSTANCE : data);
        return reply;
    }

    private static JsonObject ok(JsonElement data) {
        return envelope(CODE_OK, "ok", data);
    }

    private static JsonObject fail(String message) {
        return envelope(CODE_BAD_REQUEST, message, null);
    }

    // ---- paths ----

    /**
     * Answers one signed request; null for an unknown path.
     */
    private synchronized JsonObject handle(StubRequest request, String token) {
        String path = request.path;
        if ("shop/near".equals(path)) {
            return shopNear(request);
        } else if ("index/advert".equals(path)) {
            return advert(request);
        } else if ("version".equals(path)) {
            return version();
        } else if ("sms/send".equals(path)) {
            return smsSend(request);
        } else if ("user/login".equals(path)) {
            return userLogin(request);
        } else if ("device/connect/type".equals(path)) {
            return deviceConnectType(request);
        } else if ("devices/pay/detail".equals(path)) {
            return devicePayDetail(request);
        } else if ("upload/image/v2".equals(path)) {
            return uploadImage(request);
        } else if ("feedback/submit".equals(path)) {
            feedbacks.add(new LinkedHashMap<String, String>(request.fields));
            return ok(null);
        } else if ("log/info".equals(path)) {
            logRecords.add(new LinkedHashMap<String, String>(request.fields));
            return ok(null);
        } else if ("secret/key/verify".equals(path)) {
            return keyVerify(request);
        }
        boolean needsUser = path.startsWith("order/") || "device/use/notify".equals(path);
        if (!needsUser) {
            return null;
        }
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            return envelope(CODE_TOKEN_INVALID, "登录已失效，请重新登录", null);
        }
        if ("order/lastest".equals(path)) {
            return orderLatest(request, user);
        } else if ("order/app/place".equals(path)) {
            return orderPlace(request, user);
        } else if ("order/cancel".equals(path)) {
            return orderCancel(request, user);
        } else if ("order/list".equals(path)) {
            return orderList(request, user);
        } else if ("order/info".equals(path)) {
            return orderInfo(request, user);
        } else if ("device/use/notify".equals(path)) {
            return useNotify(request, user);
        }
        return null;
    }

    /** {"items":[shop...]} within NEAR_RADIUS_METERS, nearest first. */
    private JsonObject shopNear(StubRequest request) {
        double lng;
        double lat;
        try {
            lng = Double.parseDouble(request.field("longitude"));
            lat = Double.parseDouble(request.field("latitude"));
        } catch (Exception e) {
            return fail("缺少经纬度");
        }
        List<Object[]> near = new ArrayList<Object[]>();
        for (JsonObject shop : shops.values()) {
            double d = distance(lat, lng, shop.get("latitude").getAsDouble(), shop.get("longitude").getAsDouble());
            if (d <= NEAR_RADIUS_METERS) {
                near.add(new Object[]{d, shop});
            }
        }
        Collections.sort(near, new java.util.Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[0], (Double) b[0]);
            }
        });
        JsonArray items = new JsonArray();
        for (Object[] pair : near) {
            JsonObject shop = (JsonObject) pair[1];
            JsonObject item = new JsonObject();
            item.addProperty("id", shop.get("id").getAsString());
            item.addProperty("shop_name", shop.get("shop_name").getAsString());
            item.addProperty("address", shop.get("address").getAsString());
            item.addProperty("longitude", shop.get("longitude").getAsString());
            item.addProperty("latitude", shop.get("latitude").getAsString());
            item.addProperty("shop_img", url(shop.get("shop_img").getAsString()));
            JsonObject shopDevices = new JsonObject();
            int total = 0;
            int free = 0;
            for (JsonElement mac : shop.getAsJsonArray("devices")) {
                JsonObject device = devices.get(mac.getAsString().toUpperCase());
                if (device == null) {
                    continue;
                }
                total++;
                if (!device.get("updating").getAsBoolean() && !busy(device.get("mac").getAsString())) {
                    free++;
                }
            }
            shopDevices.addProperty("total", total);
            shopDevices.addProperty("free", free);
            item.add("devices", shopDevices);
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        return ok(data);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** {status, advert{image, target_url}} for the asked position; status 0 when none. */
    private JsonObject advert(StubRequest request) {
        String position = request.field("position");
        for (JsonElement e : seed.getAsJsonArray("adverts")) {
            JsonObject seeded = e.getAsJsonObject();
            if (position == null || !seeded.has("position") || position.equals(seeded.get("position").getAsString())) {
                JsonObject advert = new JsonObject();
                JsonObject seededAdvert = seeded.getAsJsonObject("advert");
                advert.addProperty("image", url(seededAdvert.get("image").getAsString()));
                advert.addProperty("target_url", url(seededAdvert.get("target_url").getAsString()));
                JsonObject data = new JsonObject();
                data.addProperty("status", seeded.get("status").getAsInt());
                data.add("advert", advert);
                return ok(data);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", 0);
        return ok(data);
    }

    /** The newest seeded version {version, version_name, desc, url, is_force_upgrade}. */
    private JsonObject version() {
        JsonObject newest = null;
        for (JsonElement e : seed.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (newest == null || v.get("version").getAsInt() > newest.get("version").getAsInt()) {
                newest = v;
            }
        }
        if (newest == null) {
            return ok(null);
        }
        JsonObject data = newest.deepCopy();
        data.addProperty("url", url(newest.get("url").getAsString()));
        return ok(data);
    }

    private JsonObject smsSend(StubRequest request) {
        String mobile = request.field("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return fail("手机号格式不正确");
        }
        // No text message is sent: the code stays in memory and is read only by lastCode and
        // user/login.
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        return ok(null);
    }

    /** The user {user_id, mobile, token}; a new token on each sign-in. */
    private JsonObject userLogin(StubRequest request) {
        String mobile = request.field("mobile");
        String code = request.field("code");
        String issued = mobile == null ? null : smsCodes.get(mobile);
        if (issued == null || !issued.equals(code)) {
            return fail("验证码不正确");
        }
        smsCodes.remove(mobile);
        return ok(loginUser(mobile));
    }

    /** For tests: signs this phone number in, as user/login does after its SMS code; the user's JSON. */
    public synchronized String signIn(String mobile) {
        return loginUser(mobile).toString();
    }

    private JsonObject loginUser(String mobile) {
        User user = usersByMobile.get(mobile);
        if (user == null) {
            user = new User();
            user.userId = nextUserId++;
            user.mobile = mobile;
            usersByMobile.put(mobile, user);
        }
        if (user.token != null) {
            usersByToken.remove(user.token);
        }
        byte[] tokenBytes = new byte[16];
        random.nextBytes(tokenBytes);
        user.token = hex(tokenBytes);
        usersByToken.put(user.token, user);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", user.userId);
        data.addProperty("mobile", user.mobile);
        data.addProperty("token", user.token);
        return data;
    }

    private JsonObject device(StubRequest request) {
        String mac = request.field("mac_address");
        return mac == null ? null : devices.get(mac.replace(":", "").toUpperCase());
    }

    private JsonObject shopOf(JsonObject device) {
        return device.has("shop_id") && !device.get("shop_id").isJsonNull()
                ? shops.get(device.get("shop_id").getAsString()) : null;
    }

    /** {connect_type, is_bind_shop, updating}. */
    private JsonObject deviceConnectType(StubRequest request) {
        JsonObject device = device(request);
        if (device == null) {
            return fail("设备不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("connect_type", device.get("connect_type").getAsInt());
        data.addProperty("is_bind_shop", shopOf(device) != null);
        data.addProperty("updating", device.get("updating").getAsBoolean());
        return ok(data);
    }

    /** {mac_address, device_id, shop_id, shop_name, prices[{price_id, time_length, price}]}. */
    private JsonObject devicePayDetail(StubRequest request) {
        JsonObject device = device(request);
        if (device == null) {
            return fail("设备不存在");
        }
        JsonObject shop = shopOf(device);
        if (shop == null) {
            return fail("设备不可用，请联系服务员更换设备");
        }
        JsonObject data = new JsonObject();
        data.addProperty("mac_address", device.get("mac").getAsString());
        data.addProperty("device_id", device.get("mac").getAsString());
        data.addProperty("shop_id", shop.get("id").getAsString());
        data.addProperty("shop_name", shop.get("shop_name").getAsString());
        data.add("prices", device.getAsJsonArray("prices").deepCopy());
        return ok(data);
    }

    private JsonObject uploadImage(StubRequest request) {
        StubRequest.Part image = request.files.get("image");
        if (image == null || image.bytes.length == 0) {
            return fail("没有上传图片");
        }
        String name = "upload-" + (nextImageId++) + extension(image.fileName);
        storedFiles.put(name, image.bytes);
        JsonObject data = new JsonObject();
        data.addProperty("image_url", baseUrl() + "files/" + name);
        return ok(data);
    }

    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? ".jpg" : fileName.substring(dot).toLowerCase();
    }

    /** The partner's command for the charger: {"data":"<hex>"} (see the top of this file). */
    private JsonObject keyVerify(StubRequest request) {
        byte[] challenge = unhex(request.field("data"));
        String mac = request.field("mac_address");
        int minutes;
        try {
            minutes = Integer.parseInt(request.field("minute"));
        } catch (Exception e) {
            return fail("缺少充电时长");
        }
        if (challenge == null || challenge.length < 4 || mac == null || mac.length() == 0
                || minutes < 1 || minutes > 0xFFFF) {
            return fail("参数错误");
        }
        byte[] command = new byte[7];
        command[0] = 0x02;
        command[1] = (byte) (minutes >> 8);
        command[2] = (byte) minutes;
        for (int i = 0; i < 4; i++) {
            command[3 + i] = (byte) (challenge[i] ^ 0x5A);
        }
        JsonObject data = new JsonObject();
        data.addProperty("data", hex(command));
        return ok(data);
    }

    // ---- orders ----

    private int status(Order order) {
        if (order.cancelled) {
            return STATUS_CANCELLED;
        }
        if (order.paidAt == 0) {
            return STATUS_UNPAID;
        }
        if (order.useStart == 0) {
            return STATUS_PAID;
        }
        return System.currentTimeMillis() < order.useStart + order.timeLength * 60000L ? STATUS_CHARGING : STATUS_FINISHED;
    }

    private boolean busy(String mac) {
        for (Order order : orders.values()) {
            int status = status(order);
            if (order.mac.equalsIgnoreCase(mac) && (status == STATUS_PAID || status == STATUS_CHARGING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Of this user's orders (anyone's when null) for this device (any when null): the newest paid or
     * charging one, else the newest that is not cancelled, so an abandoned unpaid order hides no charge.
     */
    private Order latestOrder(User user, String mac) {
        Order latest = null;
        Order active = null;
        for (Order order : orders.values()) {
            if (order.cancelled || (user != null && order.userId != user.userId)
                    || (mac != null && !order.mac.equalsIgnoreCase(mac.replace(":", "")))) {
                continue;
            }
            latest = order;
            int status = status(order);
            if (status == STATUS_PAID || status == STATUS_CHARGING) {
                active = order;
            }
        }
        return active != null ? active : latest;
    }

    private static String formatTime(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * An order as order/lastest and order/list give it (camelCase, as the app's order entities read).
     */
    private JsonObject orderJson(Order order) {
        int status = status(order);
        int useSpan = order.timeLength * 60;
        long left;
        if (status == STATUS_CHARGING) {
            left = (order.useStart + useSpan * 1000L - System.currentTimeMillis() + 999) / 1000;
        } else if (status == STATUS_PAID || status == STATUS_UNPAID) {
            left = useSpan;
        } else {
            left = 0;
        }
        JsonObject json = new JsonObject();
        json.addProperty("orderId", order.orderId);
        json.addProperty("status", status);
        json.addProperty("useSpan", useSpan);
        json.addProperty("leftSeconds", left);
        json.addProperty("gmtPay", formatTime(order.paidAt));
        json.addProperty("gmtUseStart", formatTime(order.useStart));
        json.addProperty("mac", order.mac);
        json.addProperty("shopName", order.shopName);
        json.addProperty("useMinutes", order.timeLength);
        json.addProperty("amountPaid", order.paidAt == 0 ? 0 : order.price / 10.0);
        return json;
    }

    /**
     * The user's newest order (of the device when mac_address is sent). No order: an empty array when
     * a device was named, else null data.
     */
    private JsonObject orderLatest(StubRequest request, User user) {
        String mac = request.field("mac_address");
        Order order = latestOrder(user, mac == null || mac.length() == 0 ? null : mac);
        if (order == null) {
            return ok(mac == null ? null : new JsonArray());
        }
        return ok(orderJson(order));
    }

    /**
     * Creates an unpaid order and its payment request. payment_type 1 and 3 are WeChat (payment is the
     * object the WeChat SDK needs), 2 is Alipay with the order string as payment, 4 is Alipay with
     * payment {payForm}. The reply echoes payment_type.
     */
    private JsonObject orderPlace(StubRequest request, User user) {
        JsonObject device = device(request);
        if (device == null) {
            return fail("设备不存在");
        }
        JsonObject shop = shopOf(device);
        if (shop == null) {
            return fail("设备不可用，请联系服务员更换设备");
        }
        if (device.get("updating").getAsBoolean()) {
            return fail("设备升级中，请稍后再试");
        }
        String mac = device.get("mac").getAsString();
        if (busy(mac)) {
            return fail("设备正在使用中");
        }
        JsonObject plan = null;
        for (JsonElement e : device.getAsJsonArray("prices")) {
            if (e.getAsJsonObject().get("price_id").getAsString().equals(request.field("price_id"))) {
                plan = e.getAsJsonObject();
            }
        }
        if (plan == null) {
            return fail("请选择充电时长");
        }
        String paymentType = request.field("payment_type");
        if (!"1".equals(paymentType) && !"2".equals(paymentType) && !"3".equals(paymentType) && !"4".equals(paymentType)) {
            return fail("请选择支付方式");
        }
        Order order = new Order();
        order.orderId = nextOrderId++;
        order.userId = user.userId;
        order.mac = mac;
        order.shopId = shop.get("id").getAsString();
        order.shopName = shop.get("shop_name").getAsString();
        order.priceId = plan.get("price_id").getAsString();
        order.timeLength = plan.get("time_length").getAsInt();
        order.price = plan.get("price").getAsInt();
        order.paymentType = paymentType;
        order.createdAt = System.currentTimeMillis();
        orders.put(order.orderId, order);

        JsonObject merchant = seed.getAsJsonObject("merchant");
        JsonElement payment;
        if ("1".equals(paymentType) || "3".equals(paymentType)) {
            payment = weChatPayment(order, merchant);
        } else if ("2".equals(paymentType)) {
            payment = new com.google.gson.JsonPrimitive(alipayOrderString(order, merchant));
        } else {
            JsonObject form = new JsonObject();
            form.addProperty("payForm", alipayOrderString(order, merchant));
            payment = form;
        }
        JsonObject data = new JsonObject();
        data.addProperty("order_id", String.valueOf(order.orderId));
        data.addProperty("time_length", order.timeLength);
        data.addProperty("payment_type", paymentType);
        data.addProperty("auth_code", 1);
        data.add("payment", payment);
        return ok(data);
    }

    /** WeChat's app pay request, signed the WeChat way (sorted k=v&...&key=merchantKey, MD5 upper case). */
    private JsonObject weChatPayment(Order order, JsonObject merchant) {
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        TreeMap<String, String> fields = new TreeMap<String, String>();
        fields.put("appid", merchant.get("wechat_appid").getAsString());
        fields.put("partnerid", merchant.get("wechat_partnerid").getAsString());
        // The prepayid is built here from the order id and the nonce, where WeChat Pay hands it
        // out from its unified-order call; the rest follows WeChat's app-pay fields and MD5
        // signing.
        fields.put("prepayid", "wx" + order.orderId + hex(nonce));
        fields.put("noncestr", hex(nonce));
        fields.put("timestamp", String.valueOf(order.createdAt / 1000));
        fields.put("package", "Sign=WXPay");
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            joined.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        joined.append("key=").append(merchant.get("wechat_key").getAsString());
        JsonObject payment = new JsonObject();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            payment.addProperty(entry.getKey(), entry.getValue());
        }
        payment.addProperty("paySign", md5(joined.toString()).toUpperCase());
        return payment;
    }

    private String alipayOrderString(Order order, JsonObject merchant) {
        String amount = String.format("%.2f", order.price / 10.0);
        // Unlike a real Alipay order string, this one carries no sign or sign_type, and its values
        // are not URL-encoded.
        return "app_id=" + merchant.get("alipay_appid").getAsString()
                + "&biz_content={\"out_trade_no\":\"" + order.orderId + "\",\"total_amount\":\"" + amount
                + "\",\"subject\":\"充电" + order.timeLength + "分钟\"}"
                + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + formatTime(order.createdAt)
                + "&version=1.0";
    }

    private Order ownOrder(String id, User user) {
        try {
            Order order = orders.get(Long.parseLong(id));
            return order != null && order.userId == user.userId ? order : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject orderCancel(StubRequest request, User user) {
        Order order = ownOrder(request.field("order_id"), user);
        if (order == null) {
            return fail("订单不存在");
        }
        if (order.paidAt != 0) {
            return fail("订单已支付，不能取消");
        }
        order.cancelled = true;
        return ok(null);
    }

    /**
     * {items, latest_order_id, has_next}: the user's paid orders, newest first, ORDER_PAGE_SIZE a page;
     * latest_order_id (the last id given) asks for the orders older than it.
     */
    private JsonObject orderList(StubRequest request, User user) {
        long before = Long.MAX_VALUE;
        String cursor = request.field("latest_order_id");
        if (cursor != null && cursor.length() > 0) {
            try {
                before = Long.parseLong(cursor);
            } catch (NumberFormatException e) {
                return fail("参数错误");
            }
        }
        List<Order> mine = new ArrayList<Order>();
        for (Order order : orders.values()) {
            if (order.userId == user.userId && order.paidAt != 0 && !order.cancelled && order.orderId < before) {
                mine.add(0, order);
            }
        }
        JsonArray items = new JsonArray();
        long last = 0;
        for (int i = 0; i < mine.size() && i < ORDER_PAGE_SIZE; i++) {
            items.add(orderJson(mine.get(i)));
            last = mine.get(i).orderId;
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("latest_order_id", last);
        data.addProperty("has_next", mine.size() > ORDER_PAGE_SIZE);
        return ok(data);
    }

    /** {order_no, show_status, time_length (s), order_price, payment (1 WeChat, 2 Alipay), paid_at (s), device_id}. */
    private JsonObject orderInfo(StubRequest request, User user) {
        Order order = ownOrder(request.field("order_no"), user);
        if (order == null) {
            return fail("订单不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("order_no", String.valueOf(order.orderId));
        data.addProperty("show_status", status(order));
        data.addProperty("time_length", order.timeLength * 60);
        data.addProperty("order_price", order.price);
        data.addProperty("payment", "1".equals(order.paymentType) || "3".equals(order.paymentType) ? 1 : 2);
        data.addProperty("paid_at", order.paidAt / 1000);
        data.addProperty("device_id", order.mac);
        return ok(data);
    }

    /** The charger started: a paid order begins charging now (an order already charging is kept). */
    private JsonObject useNotify(StubRequest request, User user) {
        Order order = ownOrder(request.field("order_id"), user);
        String mac = request.field("mac_address");
        if (order == null || (mac != null && !order.mac.equalsIgnoreCase(mac.replace(":", "")))) {
            return fail("订单不存在");
        }
        int status = status(order);
        if (status == STATUS_PAID) {
            order.useStart = System.currentTimeMillis();
        } else if (status != STATUS_CHARGING) {
            return fail(status == STATUS_UNPAID ? "订单未支付" : "订单已结束");
        }
        return ok(orderJson(order));
    }

    /**
     * Starts a server with the default seed and prints its base URL; the signing key is the first
     * argument (default "stub-signing-key"). Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String key = args.length > 0 ? args[0] : "stub-signing-key";
        StubServer stubServer = start(key);
        System.out.println(stubServer.baseUrl());
    }
}
