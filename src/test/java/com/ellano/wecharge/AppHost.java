/*
 * Prepares each Robolectric test's app against a StubServer. start clears static state left by
 * earlier tests, rebases ApiClient on the server, stores the signing key and grants permissions.
 * stop waits for calls in flight and their main-thread callbacks before shutting the server down,
 * so it must follow every start. The other helpers act as the user, provider or page would.
 * waitFor drives the main looper, because callbacks posted there run only when the test idles it.
 */
package com.ellano.wecharge;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.FileUtils;
import com.ellano.wecharge.utils.SpUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start command: the backend replacement on this machine, the
 * app's URLs pointed at it, the signing key that key/get would have handed over, the permissions a
 * user grants, and a position in Android's LocationManager.
 */
public final class AppHost {

    /**
     * The server gets this same key and the app stores it as its private key, so the app's
     * signatures match what the server checks. Tests overwrite the stored value to provoke a
     * signature failure.
     */
    public static final String SIGNING_KEY = "wecharge-test-signing-key";

    private AppHost() {
    }

    public static StubServer start() throws Exception {
        // The signed-in user is cached in a static field that outlives Robolectric's per-test app.
        Field user = GSUserInfoEntity.class.getDeclaredField("instance");
        user.setAccessible(true);
        user.set(null, null);
        StubServer server = StubServer.start(SIGNING_KEY);
        String root = server.baseUrl();
        // The base, h5, log and key-verify URLs are all rebased on the server root, so these
        // requests reach the StubServer.
        ApiClient.baseUrl = root;
        ApiClient.h5BaseUrl = root + "h5";
        ApiClient.logUrl = root + "log/info";
        ApiClient.keyVerifyUrl = root + "secret/key/verify";
        Application app = RuntimeEnvironment.getApplication();
        // The same key the server holds, so signed requests pass its check.
        SpUtils.putValue(app, SpUtils.privateKeyKey, SIGNING_KEY);
        // Each test has its own external storage; static paths and FileProvider's roots outlive a test.
        FileUtils.imageDir = Environment.getExternalStorageDirectory() + "/Android/data/com.ellano.wecharge/files/";
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted up front, so code that checks these permissions behaves as if the user had
        // allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE);
        return server;
    }

    /** Grants a permission as the user would, which Android allows only when the manifest declares it. */
    public static void grantDeclared(String permission) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // An undeclared permission fails the test instead of being granted.
        if (!Arrays.asList(declared).contains(permission)) {
            throw new AssertionError(permission + " is not declared in the manifest");
        }
        shadowOf(app).grantPermissions(permission);
    }

    /** Signs this phone number in with the server and caches the user, as GSLoginActivity does. */
    public static void signIn(StubServer server, String mobile) {
        GSUserInfoEntity.saveCache(server.signIn(mobile));
    }

    /** Places an order for the signed-in user on this device (WeChat) and marks it paid as the provider would. */
    public static long paidOrder(final StubServer server, String mac, String priceId) throws Exception {
        // The count taken before placing the order makes orderIds().get(before) the first order
        // added afterwards.
        final int before = server.orderIds().size();
        RequestParams params = new RequestParams();
        params.put("mac_address", mac);
        params.put("price_id", priceId);
        params.put("payment_type", "1");
        // The empty callback ignores the reply; the order is detected instead by the server's
        // order count growing.
        ApiClient.sendRequest(RuntimeEnvironment.getApplication(), params, "order/app/place", new JsonCallback<String>(new ResponseParser()) {
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.orderIds().size() > before;
            }
        });
        long orderId = server.orderIds().get(before);
        // A false result from markPaid fails the test at once instead of returning an unpaid
        // order.
        if (!server.markPaid(orderId)) {
            throw new AssertionError("order " + orderId + " not paid");
        }
        return orderId;
    }

    /** Puts the phone at this position, as the GPS provider would report it. */
    public static void placePhone(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries 30 m accuracy and the current time, as a fresh GPS reading would.
        location.setAccuracy(30f);
        location.setTime(System.currentTimeMillis());
        // The provider is enabled first so that it reports as on to code that checks it before
        // reading locations.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Plays a page's part in the bridge (the WebView here runs no script): the page queues one call to
     * this handler and the app fetches the queue. data is the call's JSON object text.
     */
    public static void pageCalls(WebView webView, String handler, String callbackId, String data) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "gs-bridge://__GS_QUEUE_MESSAGE__");
        // data is inserted unquoted, so it must already be JSON text. For handler "scan",
        // callbackId "c1" and data {}, the queue is
        // [{"handlerName":"scan","callbackId":"c1","data":{}}], URL-encoded into the fetch URL.
        String queue = "[{\"handlerName\":\"" + handler + "\",\"callbackId\":\"" + callbackId + "\",\"data\":" + data + "}]";
        client.shouldOverrideUrlLoading(webView, "gs-bridge://return/_fetchQueue/" + URLEncoder.encode(queue, "UTF-8"));
    }

    /**
     * Stops the server once the app's requests in flight have answered and their callbacks have run, so
     * that no late reply reaches the next test before its app exists.
     */
    public static void stop(StubServer server) throws Exception {
        // Waiting on OkHttp's dispatcher covers calls still in flight. Idling the main looper
        // afterwards runs the callbacks they posted there.
        final Dispatcher dispatcher = ApiClient.getInstance().getClient().dispatcher();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.runningCallsCount() == 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * A server on this machine that answers every request with this status and body, as a vendor server
     * may; its root URL is urlOf(it).
     */
    public static HttpServer replying(final int status, final String body) throws IOException {
        // Port 0 lets the system pick a free port, which urlOf reads back. A backlog of 0 means
        // the default.
        HttpServer replier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replier.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every path gets the same reply. The length is the UTF-8 byte count, so non-ASCII
                // bodies are sized correctly.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                // Closing the exchange completes the response.
                exchange.close();
            }
        });
        replier.start();
        return replier;
    }

    public static String urlOf(HttpServer replier) {
        return "http://127.0.0.1:" + replier.getAddress().getPort() + "/";
    }

    /** Runs the main looper (and its delayed messages) until the condition holds, for up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances looper time by 50 ms, so delayed messages due in that span run, then
        // sleeps 20 ms of real time so network threads can progress. The deadline is real time,
        // and passing it fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
