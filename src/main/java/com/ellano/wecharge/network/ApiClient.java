/*
 * Central HTTP entry point that holds one shared OkHttpClient and executor, the fixed base
 * addresses, and the signing that app requests pass through. sendRequest resolves the full
 * address, builds device, token, nonce and platform headers, adds the same four values to the
 * parameters, sorts everything by key into a k=v&k=v string, and signs it with a double MD5 salted
 * by the locally stored private key. When no key is stored, it first fetches one through the same
 * path, decrypts and saves it, and then sends the original request. enqueue and the notify methods
 * turn OkHttp callbacks into RequestCallback calls run on the executor. httpClient and executor
 * are only assigned in the constructor, so getInstance must run before notifyFailure,
 * notifySuccess or cancelRequests.
 */
package com.ellano.wecharge.network;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ellano.wecharge.Entity.GSPrivateKeyEntity;
import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.RequestCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.ApiRequest;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.DeviceUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.MainThreadUtils;
import com.ellano.wecharge.utils.RsaUtils;
import com.ellano.wecharge.utils.SpUtils;
import com.ellano.wecharge.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Unique okHttpClient
 */
public class ApiClient {
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed object.
     */
    private static volatile ApiClient instance;
    private static OkHttpClient httpClient;
    private static ExecutorManager executor;
    /**
     * Computed once when the class loads; it is sent both as the X-APP-MAC header and as the
     * signed xappmac parameter.
     */
    private static String deviceId = DeviceUtils.getDeviceId(MyApplication.getContext());
    public static String baseUrl = null;
    public static String h5BaseUrl = null;
    public static String logUrl = null;
    public static String keyVerifyUrl = null;

    static {
        baseUrl = "https://app.vendor.example/";
        h5BaseUrl = "https://h5.app.vendor.example";
        logUrl = "https://m.partner.example/log/info";
        keyVerifyUrl = "https://m.partner.example/secret/key/verify";
    }

    /**
     * The constructor writes the static client and executor, so every construction replaces what
     * all callers, including cancelRequests, use.
     */
    public ApiClient(OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            httpClient = new OkHttpClient();
        } else {
            httpClient = okHttpClient;
        }
        executor = ExecutorManager.getInstance();
    }

    /**
     * Only the first call's okHttpClient takes effect; later arguments are ignored once instance
     * exists.
     */
    public static ApiClient getInstance(OkHttpClient okHttpClient) {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(okHttpClient);
                }
            }
        }
        return instance;
    }

    public static ApiClient getInstance() {
        return getInstance(null);
    }

    public Executor getExecutor() {
        return executor.getExecutor();
    }

    public OkHttpClient getClient() {
        return httpClient;
    }

    /**
     * 发送请求 封装一些共用头部param等
     */
    public static <T> void sendRequest(Context context, final RequestParams apiCaller, String relativeUrl, JsonCallback<T> jsonCallback) {
        //验证接口和日志接口使用完整地址，其余拼接baseUrl
        if (relativeUrl.equals(keyVerifyUrl)) {
            apiCaller.setUrl(keyVerifyUrl);
        } else if (relativeUrl.equals(logUrl)) {
            apiCaller.setUrl(logUrl);
        } else {
            apiCaller.setUrl(ApiClient.buildUrl(relativeUrl));
        }
        LogUtils.info("jd", ">>request URL>>" + relativeUrl);
        LogUtils.info("jd", ">>request URL>>" + ApiClient.buildUrl(relativeUrl));
        String strToken = "";
        // With no user entity the token is empty, but it is still sent and still takes part in the
        // signature.
        if (GSUserInfoEntity.getInstance() == null) {
            strToken = "";
        } else {
            strToken = GSUserInfoEntity.getInstance().getToken();
        }
        // 需要参加签名的字段
        String strNonce = "" + System.currentTimeMillis();
        Map<String, String> mapPramHeader = new HashMap<String, String>();
        mapPramHeader.put("X-APP-MAC", deviceId);
        mapPramHeader.put("X-APP-TOKEN", strToken);
        mapPramHeader.put("X-APP-NONCE", strNonce);
        mapPramHeader.put("X-APP-PLATFORM", "2");
        Map<String, String> mapMiddle = null;
        // When parameters exist, the map from getParams itself receives the four xapp entries
        // below.
        if (apiCaller.getParams() == null) {
            mapMiddle = new HashMap<String, String>();
        } else {
            mapMiddle = apiCaller.getParams();
        }
        //参与签名的4个公共参数
        mapMiddle.put("xapptoken", strToken);
        mapMiddle.put("xappmac", deviceId);
        mapMiddle.put("xappnonce", strNonce);
        mapMiddle.put("xappplatform", "2");
        //按key排序后拼接待签名串
        TreeMap<String, String> map = new TreeMap<String, String>(mapMiddle);
        String strUnsign = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            String res = key + "=" + value;
            //当key是最后一个值时 不添加 &
            if (key.equals(map.lastKey())) {
                strUnsign = strUnsign + res;
            } else {
                strUnsign = strUnsign + res + "&";
            }
        }
        // Stored in map because strUnsign is reassigned and so cannot be read from the anonymous
        // callback below, whereas map is effectively final.
        map.put("strUnsign", strUnsign);
        LogUtils.info("jd", ">>strUnsign>>" + strUnsign);
        String strPrivateKey = (String) SpUtils.getValue(MyApplication.getContext(), SpUtils.privateKeyKey, "");
        if (relativeUrl.equals("device/use/notify")) {
            for (String key : apiCaller.getParams().keySet()) {
                LogUtils.info("jdoe", ">>request params>>" + key + "," + apiCaller.getParams().get(key));
            }
        }
        // key/get is excluded so the key fetch does not recurse into itself; it goes through the
        // else branch signed with the empty stored key.
        if (TextUtils.isEmpty(strPrivateKey) && !relativeUrl.equals("key/get")) {
            LogUtils.info("jd", ">>did else getPrivateKey>>");
            //本地没有私钥，先请求私钥再发送原请求
            RequestParams requestParams = new RequestParams();
            // The key request's own errors and results are routed to the original jsonCallback, so
            // the caller sees one outcome per sendRequest.
            sendRequest(MyApplication.getContext(), requestParams, "key/get", new JsonCallback<GSPrivateKeyEntity>(new ResponseParser()) {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                }

                @Override
                public void onResponse(GSPrivateKeyEntity response, int id) {
                    if (isSuccess()) {
                        try {
                            String replaced = response.getKey();
                            //数据解密
                            String decrypt = RsaUtils.decryptWithRSA(replaced, RsaUtils.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdWOyXxFi+pM41qQzczutMTj+R\nFxsdFHUUARK3Pu1ePaiIWtNgJM6SLZjI0BUlhXeigDpPm1YivvgUoT49eMMVCHIC\n4Z2oMCxG2ZLv9o2PMA4Q6prLRJOtcOocCkZIFoXV+ygCRNe9Yvfz5VcfO9W9stMb\noWYvWjEnNs8y2mMj2QIDAQAB"));
                            //本地保存PrivateKey
                            SpUtils.putValue(MyApplication.getContext(), SpUtils.privateKeyKey, decrypt);
                            LogUtils.info("jd", ">>did else >>>SharedPreferencesUtils>>privateKey saved>>" + !TextUtils.isEmpty((String) SpUtils.getValue(MyApplication.getContext(), SpUtils.privateKeyKey, "")));
                            LogUtils.info("jd", ">>did else >>>>>privateKey received>>" + !TextUtils.isEmpty(decrypt));
                            LogUtils.info("jd", ">>did else >>>>>URL_getPrivateKey>>strUnsign>>" + map.get("strUnsign"));
                            //私钥生成密串
                            String strSign = CommonUtils.md5(CommonUtils.md5(map.get("strUnsign")) + decrypt);
                            mapPramHeader.put("X-APP-SIGN", strSign);
                            apiCaller.setHeaders(mapPramHeader);
                            apiCaller.prepare();
                            apiCaller.prepareRetry();
                            apiCaller.build().execute(jsonCallback);
                        } catch (Exception e) {
                            LogUtils.info("jd", ">>Exception>>" + e.toString());
                            // Decryption, signing or build failures reach jsonCallback's onError
                            // on the executor.
                            notifyFailure(null, e, jsonCallback, id);
                        }
                    } else {
                        // When the key response is not successful, only a toast with the server
                        // message is shown and the original request is not sent.
                        Toast.makeText(MyApplication.getContext(), getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    notifyFailure(call, e, jsonCallback, id);
                }
            });
        } else {
            //私钥生成密串
            String strSign = CommonUtils.md5(CommonUtils.md5(strUnsign) + strPrivateKey);
            mapPramHeader.put("X-APP-SIGN", strSign);
            apiCaller.setHeaders(mapPramHeader);
            apiCaller.prepare();
            apiCaller.build().execute(jsonCallback);
        }
        LogUtils.info("jd", ">>StrPrivateKey present>>" + !TextUtils.isEmpty((String) SpUtils.getValue(MyApplication.getContext(), SpUtils.privateKeyKey, "")));
    }

    /**
     * Plain concatenation with no separator, so relative paths are given without a leading slash.
     */
    public static String buildUrl(String path) {
        return baseUrl + path;
    }

    public static String buildH5Url(String path) {
        return h5BaseUrl + path;
    }

    /**
     * 异步执行请求，并在回调线程分发结果
     */
    public void enqueue(final ApiRequest request, RequestCallback callback) {
        // Replacing null with DEFAULT_CALLBACK lets the code below call callbackRef without null
        // checks.
        final RequestCallback callbackRef;
        if (callback == null) {
            callbackRef = RequestCallback.DEFAULT_CALLBACK;
        } else {
            callbackRef = callback;
        }

        // Read once and echoed to every callback so that callers can tell concurrent requests
        // apart.
        final int id = request.getParams().getId();
        Callback responseCallback = new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                notifyFailure(call, e, callbackRef, id);
                LogUtils.info("jd", ">>onFailure>>" + e.toString());
                // The error is always reported first; only these connection-level failures also
                // show a toast, posted to the main thread because OkHttp invokes this callback on
                // its own worker thread.
                if ((e instanceof UnknownHostException) || (e instanceof ConnectTimeoutException)
                        || (e instanceof SocketException) || (e instanceof SocketTimeoutException)) {
                    MainThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(MyApplication.getContext(), "网络连接失败，请检查网络连接后重试");
                        }
                    });
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    LogUtils.info("jd", ">>response>>" + response.toString());
                    // A call that was canceled after a response arrived is still reported as a
                    // failure.
                    if (call.isCanceled()) {
                        notifyFailure(call, new IOException("Canceled!"), callbackRef, id);
                        return;
                    }
                    boolean valid = callbackRef.validateResponse(response, id);
                    if (!valid) {
                        IOException ioex = new IOException("request failed , reponse's code is : " + response.code());
                        notifyFailure(call, ioex, callbackRef, id);
                        return;
                    } else {
                        // Parsing runs on OkHttp's thread and only the delivery moves to the
                        // executor; the body is closed in finally, so the parser must read
                        // everything it needs before returning.
                        Object successData = callbackRef.parseNetworkResponse(response, id);
                        notifySuccess(successData, callbackRef, id);
                    }

                } catch (Exception e) {
                    notifyFailure(call, e, callbackRef, id);
                    LogUtils.info("jd", ">>sendFailResultCallback>>" + e.toString());
                } finally {
                    if (response.body() != null) response.body().close();
                }
            }
        };
        request.getCall().enqueue(responseCallback);
    }

    //统一回调错误监听
    public static void notifyFailure(final Call call, final Exception e, final RequestCallback callback, final int id) {
        // A null callback drops the result; otherwise onError and then onAfter run in order inside
        // one task.
        if (callback != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, e, id);
                    callback.onAfter(id);
                }
            });
        }
    }

    //回调成功监听
    public void notifySuccess(final Object model, final RequestCallback callback, final int id) {
        if (callback != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(model, id);
                    callback.onAfter(id);
                }
            });
        }
    }

    /**
     * Matches by equality with each request's tag across both queued and running calls; obj must
     * be non-null, since equals is called on it.
     */
    public static void cancelRequests(Object obj) {
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            if (obj.equals(call.request().tag()))
                call.cancel();
        }
        for (Call call : httpClient.dispatcher().runningCalls()) {
            if (obj.equals(call.request().tag()))
                call.cancel();
        }
    }

}
