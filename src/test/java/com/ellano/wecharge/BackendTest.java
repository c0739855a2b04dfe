/*
 * Each test starts a StubServer with AppHost.start, stops it with AppHost.stop, and sends requests
 * through ApiClient with a JsonCallback that records what it received in results. awaitResult
 * spins the main looper until something is recorded, so assertions run only after the callback.
 * The cases cover a parsed reply, refusals for a wrong key and for an unsigned-in user, a stopped
 * server, and a missing key whose fetch fails.
 */
package com.ellano.wecharge;

import android.os.Looper;

import com.ellano.wecharge.Entity.GSVersionEntity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.SpUtils;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signed requests through ApiClient reaching the backend replacement, and the app's failure paths. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private StubServer server;
    /**
     * Filled by callbacks on the main looper and read between waits. It is cleared before each
     * further request, so index 0 is always the latest answer.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /**
     * Returns as soon as any entry exists, so a test expecting one new result must clear the list
     * before sending the next request.
     */
    private void awaitResult() throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    @Test
    public void signedRequestsReachTheServerAndRepliesTheMainThread() throws Exception {
        RequestParams params = new RequestParams();
        params.put("longitude", "113.9440");
        params.put("latitude", "22.5405");
        ApiClient.sendRequest(MyApplication.getContext(), params, "shop/near", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onResponse(String response, int id) {
                // One string records both checks: the data when the callback ran on the main
                // thread and succeeded, otherwise a failure message. The JSON parse below then
                // fails on either problem.
                results.add(Looper.myLooper() == Looper.getMainLooper() && isSuccess() ? getData() : "failed: " + getMessage());
            }
        });
        awaitResult();
        JSONObject data = new JSONObject((String) results.get(0));
        assertEquals(3, data.getJSONArray("items").length());
        assertEquals("南山咖啡馆", data.getJSONArray("items").getJSONObject(0).getString("shop_name"));

        results.clear();
        ApiClient.sendRequest(MyApplication.getContext(), new RequestParams(), "version", new JsonCallback<GSVersionEntity>(new ResponseParser()) {
            @Override
            public void onSuccess(GSVersionEntity response, int id) {
                results.add(response);
            }
        });
        awaitResult();
        assertEquals(1, ((GSVersionEntity) results.get(0)).getVersion());
    }

    @Test
    public void refusedRequestsTakeTheFailurePathWithTheServersMessage() throws Exception {
        // A wrong stored key makes the server reject the signature. The callback still arrives
        // through onResponse, with isSuccess false and the server's code and message.
        SpUtils.putValue(MyApplication.getContext(), SpUtils.privateKeyKey, "not-the-signing-key");
        JsonCallback<String> callback = new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onResponse(String response, int id) {
                results.add(isSuccess() + " " + getCode() + " " + getMessage());
            }
        };
        ApiClient.sendRequest(MyApplication.getContext(), new RequestParams(), "version", callback);
        awaitResult();
        assertEquals("false 400 签名错误", results.get(0));

        results.clear();
        // With the right key back in place the signature passes. No user has signed in during this
        // test, so order/list is refused, and only the refusal's code is checked.
        SpUtils.putValue(MyApplication.getContext(), SpUtils.privateKeyKey, AppHost.SIGNING_KEY);
        ApiClient.sendRequest(MyApplication.getContext(), new RequestParams(), "order/list", callback);
        awaitResult();
        assertTrue(((String) results.get(0)).startsWith("false 1403"));
    }

    @Test
    public void aNetworkFailureReachesOnError() throws Exception {
        // Stopping the server first makes the request fail at the connection. The failure must
        // reach onError on the main thread and never onResponse.
        server.stop();
        ApiClient.sendRequest(MyApplication.getContext(), new RequestParams(), "version", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onResponse(String response, int id) {
                results.add("response");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                results.add(Looper.myLooper() == Looper.getMainLooper() ? "error" : "error off the main thread");
            }
        });
        awaitResult();
        assertEquals("error", results.get(0));
        assertFalse(results.contains("response"));
    }

    @Test
    public void withoutAStoredKeyAFailedKeyFetchReachesOnError() throws Exception {
        // An empty stored key makes the app fetch one before it sends the request. Each fetch
        // failure below must end in exactly one onError.
        SpUtils.putValue(MyApplication.getContext(), SpUtils.privateKeyKey, "");
        JsonCallback<String> callback = new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onResponse(String response, int id) {
                results.add("response");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                results.add("error");
            }
        };
        // The key handed over cannot be decrypted, then the key server cannot be reached.
        HttpServer vendor = AppHost.replying(200, "{\"code\":200,\"message\":\"ok\",\"data\":{\"key\":\"bm90LWEta2V5\"}}");
        // Only baseUrl moves to the replying server, so the key fetch gets its fixed reply.
        ApiClient.baseUrl = AppHost.urlOf(vendor);
        ApiClient.sendRequest(MyApplication.getContext(), new RequestParams(), "version", callback);
        awaitResult();
        // Comparing the whole list's text checks that exactly one error arrived and no response.
        assertEquals("[error]", results.toString());
        // baseUrl still points at this server, so after it stops the next attempt fails at the
        // connection.
        vendor.stop(0);
        results.clear();
        ApiClient.sendRequest(MyApplication.getContext(), new RequestParams(), "version", callback);
        awaitResult();
        assertEquals("[error]", results.toString());
    }
}
