/*
 * Splash screen that asks for a set of runtime permissions and then, whether they are granted or
 * denied, configures the shared HTTP client, reports a page view, starts JPush and requests a key
 * from "key/get". The key in the response is decrypted with an embedded RSA public key and stored
 * in shared preferences. Each way that request ends leads to startSplashAnimation, after which
 * delayHandler opens GSMapActivity 1000 ms later and finishes this screen. The logo layout starts
 * hidden and is made visible only after the key has been stored.
 */
package com.ellano.wecharge.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ellano.wecharge.Entity.GSPrivateKeyEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.interceptor.LoggingInterceptor;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.network.ssl.SslUtils;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.RsaUtils;
import com.ellano.wecharge.utils.SpUtils;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GSSplashActivity extends BaseActivity {

    private RelativeLayout logoLayout;
    private Intent nextIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        logoLayout = (RelativeLayout) findViewById(R.id.rl_logo);
        logoLayout.setVisibility(View.GONE);


        requestPermissions();
    }

    /**
     * If every permission is already held, setup runs at once; otherwise it waits for
     * onPermissionsGranted or onPermissionsDenied, and both of them run initSdks.
     */
    private void requestPermissions() {
        String[] permissionArr = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE,
        };
        LogUtils.info("wx",">>did permisson>>");
        if (!CommonUtils.hasPermissions(context, permissionArr)) {
            CommonUtils.requestPermissions(this, permissionArr,
                    requestCode);
        } else {
            initSdks();
        }
    }

    private void initSdks() {
        // initHttp must come first: it hands ApiClient the OkHttpClient that the page view's and
        // requestPrivateKey's calls go through.
        initHttp();
        reportPageView("1020", "index_flash");
        // 设置开启日志,发布时请关闭日志
        JPushInterface.setDebugMode(false);
        // 初始化 JPush
        JPushInterface.init(this);
        requestPrivateKey();
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        LogUtils.info("wx",">>did permissonSuccess>>");
        initSdks();
    }


    @Override
    protected void onPermissionsDenied(int requestCode) {
        // Denial does not block startup; setup goes on with whatever permissions were granted.
        super.onPermissionsDenied(requestCode);
        LogUtils.info("wx",">>did permissionFail>>");
        initSdks();
    }

    private void initHttp(){
        //获取SslConfig对象
        SslUtils.SslConfig sslConfig = SslUtils.getSslConfig(null, null, null);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Both connecting and reading time out after 10000 ms.
        clientBuilder.connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor("TAG"))
                //设置hostname连接认证
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager);

        OkHttpClient okHttpClient = clientBuilder.build();
        ApiClient.getInstance(okHttpClient);
    }

    /**
     * Any message it receives opens GSMapActivity with the referring page set to 1020 and
     * index_flash, then finishes the splash so that going back does not return here.
     */
    Handler delayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            nextIntent = new Intent(GSSplashActivity.this, GSMapActivity.class);
            nextIntent.putExtra("refer_page_id", "1020");
            nextIntent.putExtra("refer_page_name", "index_flash");
            startActivity(nextIntent);
            finish();
        }
    };

    private void startSplashAnimation() {
        // Sets adShowKey to true each time the splash animation starts.
        SpUtils.putValue(MyApplication.getAppContext(), SpUtils.adShowKey, true);

        Animation splashIn = AnimationUtils.loadAnimation(GSSplashActivity.this, R.anim.splash_in);
        splashIn.setDuration(1000L);
        logoLayout.startAnimation(splashIn);
        // Removing pending -1 messages first keeps a repeated call from queuing a second
        // navigation; the 1000 ms delay matches the animation length, so navigation follows the
        // animation's end.
        delayHandler.removeMessages(-1);
        delayHandler.sendEmptyMessageDelayed(-1, 1000L);
    }

    //请求获取私钥
    private void requestPrivateKey() {
        RequestParams params = new RequestParams();
        // Sent with empty parameters; the shared client is already in place because initSdks calls
        // initHttp before this.
        ApiClient.sendRequest(MyApplication.getAppContext(), params, "key/get", new JsonCallback<GSPrivateKeyEntity>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            /**
             * 接收私钥成功数据
             */

            @Override
            public void onSuccess(GSPrivateKeyEntity response, int id) {

                // The logo is shown only after the key is decrypted and stored. If decryption throws,
                // or the server refuses the key, the animation and navigation still start.
                if (isSuccess()) {
                    LogUtils.info("wx", ">>URL_getPrivateKey>>");

                    try {
                        String originKey = RsaUtils.decryptWithRSA(response.getKey(), RsaUtils.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdWOyXxFi+pM41qQzczutMTj+R\nFxsdFHUUARK3Pu1ePaiIWtNgJM6SLZjI0BUlhXeigDpPm1YivvgUoT49eMMVCHIC\n4Z2oMCxG2ZLv9o2PMA4Q6prLRJOtcOocCkZIFoXV+ygCRNe9Yvfz5VcfO9W9stMb\noWYvWjEnNs8y2mMj2QIDAQAB"));
                        // The decrypted key text is saved in shared preferences under
                        // privateKeyKey.
                        SpUtils.putValue(MyApplication.getAppContext(), SpUtils.privateKeyKey, originKey);
                        LogUtils.info("wx", ">>SharedPreferencesUtils>>privateKey>>");
                        LogUtils.info("wx", ">>privateKey>>");

                        logoLayout.setVisibility(View.VISIBLE);
                        startSplashAnimation();

                    } catch (Exception exception) {

                        LogUtils.info("wx", ">>Exception>>" + exception.toString());
                        startSplashAnimation();
                    }
                } else {
                    // When the server reports no success, its message is shown as a toast before
                    // the animation starts.
                    Toast.makeText(MyApplication.getAppContext(), getMessage(), Toast.LENGTH_SHORT).show();
                    startSplashAnimation();
                }
            }

            /**
             * 获取私钥失败
             */
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request skips the key step entirely and goes straight on to the
                // animation and navigation.
                startSplashAnimation();
            }
        });
    }}
