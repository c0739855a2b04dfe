/*
 * Base fragment that hosts a BridgeWebView with an action bar, progress bar and network-error
 * view, and routes the page's bridge calls to native handlers. onCreateView uses rootView, which
 * DeviceWebFragment inflates before calling it; it then finds the views, installs the chrome
 * client, starts an optional Sonic session, applies settings, installs FragmentWebViewClient with
 * the Alert, Statistics, NewH5 and BackToNativePage handlers, and loads url. The mode field picks
 * the loading path: 0 loads directly, 2 serves a bundled asset through Sonic, and any other value
 * uses a normal Sonic session. The web client and the chrome client share hasError and failingUrl,
 * so the progress bar and the retry view reflect the last load error.
 */
package com.ellano.wecharge.Bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.sonic.SonicClientImpl;
import com.ellano.wecharge.Bridge.sonic.SonicJsInterface;
import com.ellano.wecharge.Entity.GSH5StatisticsEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSFAQContorlActivity;
import com.ellano.wecharge.activity.GSLoginActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.base.BaseFragment;
import com.ellano.wecharge.common.CommonDialog;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.sonic.sdk.SonicCacheInterceptor;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;
import com.tencent.sonic.sdk.SonicSessionConnection;
import com.tencent.sonic.sdk.SonicSessionConnectionInterceptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridgeWebFragment extends BaseFragment {

    /**
     * Page to load on create; when empty, nothing is loaded until loadSonicContent is called
     * later.
     */
    public String url = null;
    public String title = null;
    protected BridgeWebView webView;
    /**
     * Compared without case against each starting page; a match stops the load and hands the URL
     * to urlLoadListener instead.
     */
    protected String interceptUrlPrefix;
    protected ProgressBar progressBar;
    protected UrlLoadListener urlLoadListener;
    /**
     * Set by onReceivedError and loaded again when the retry view is tapped.
     */
    protected String failingUrl;
    /**
     * Set on a load error and cleared on the next page start, so a page that reaches 100% after an
     * error keeps its error layout visible.
     */
    protected boolean hasError = false;
    protected TextView retryView;
    protected RelativeLayout netErrorLayout;
    protected ImageView rightActionButton;
    protected TextView titleView;
    /**
     * Together with returnToMap this decides what the home button and back key do; returnToMap is
     * checked first and wins.
     */
    protected boolean canGoBack;
    protected boolean returnToMap;
    protected boolean showActionBar = true;
    protected RelativeLayout actionBarLayout;
    /**
     * -1 by default, which takes the normal Sonic path; 0 skips Sonic and 2 serves the bundled
     * asset.
     */
    protected int mode = -1;
    /**
     * Stays null when mode is 0 or the session could not be created, and loadSonicContent uses
     * that to fall back to loading url directly.
     */
    SonicClientImpl sonicSessionClient = null;
    private SonicSession sonicSession;

    /**
     * Notified with the full URL when a page start matches interceptUrlPrefix.
     */
    public interface UrlLoadListener {
        void onPageStart(String url);
    }

    /**
     * Must run before any page loads, because onReceivedTitle writes into the titleView found
     * here.
     */
    protected void initActionBar() {
        if (!showActionBar) {
            actionBarLayout.setVisibility(View.GONE);
        } else {
            actionBarLayout.setVisibility(View.VISIBLE);
        }
        titleView = (TextView) rootView.findViewById(R.id.txtTitle);
        LogUtils.info("wx", ">>initActionBar>>" + title);
        // A fixed title is set once here; onReceivedTitle only fills the view when this title is
        // empty.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        rootView.findViewById(R.id.btnHome_lay).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.info("wx", ">>btnHome_lay>>isCanGoBack>>" + canGoBack);
                // Order of checks: return to the map screen, then walk web history, then pop the
                // fragment or finish the activity.
                if (returnToMap) {
                    Intent intent = new Intent(activity, GSMapActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (canGoBack) {
                    LogUtils.info("wx", ">>btnHome_lay>>did  isCanGoBack>>");
                    // When the web history is exhausted, a back stack entry is popped by passing a
                    // back key to onKeyDown, so subclasses decide how the pop happens; with no
                    // entries the activity ends.
                    if (!webView.canGoBack()) {
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            KeyEvent keyEven = new KeyEvent(KeyEvent.ACTION_DOWN, -1);
                            onKeyDown(KeyEvent.KEYCODE_BACK, keyEven);
                        } else {
                            activity.finish();
                        }
                    } else {
                        webView.goBack();
                    }
                } else {
                    LogUtils.info("wx", ">>btnHome_lay>>did  activity.finish()>>");
                    activity.finish();
                }
            }

        });
        rightActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown again before reloading because onProgressChanged and onPageFinished hide
                // the bar once the load completes.
                progressBar.setVisibility(View.VISIBLE);
                webView.reload();
            }
        });
    }

    /**
     * Must run before configureWebView, which passes sonicSessionClient into the page's "sonic"
     * interface.
     */
    private void initSonic() {
        LogUtils.info("wx", ">>initSonic>>" + mode);
        // mode 为 0 时不使用 sonic
        if (mode != 0) {
            SonicSessionConfig.Builder config = new SonicSessionConfig.Builder();
            // mode 为 2 时页面内容取自本地 assets
           if (2 == mode) {
                // A cache interceptor that returns null means the session never serves a
                // previously cached page.
                config.setCacheInterceptor(new SonicCacheInterceptor(null) {
                    @Override
                    public String getCacheData(SonicSession session) {
                        return null;
                    }
                });
                // Replaces the network connection with AssetSonicContent, so the session reads its
                // content from the app's assets.
                config.setConnectionInterceptor(new SonicSessionConnectionInterceptor() {
                    @Override
                    public SonicSessionConnection getConnection(SonicSession sonicSession, Intent intent) {
                        return new AssetSonicContent(activity, sonicSession, intent);
                    }
                });
            }
            // A null session leaves sonicSessionClient null, so loading falls back to a plain
            // WebView load.
            sonicSession = SonicEngine.getInstance().createSession(url, config.build()); // 构建session
            if (sonicSession != null) {
                // 会话创建成功时绑定客户端
                sonicSession.bindClient(sonicSessionClient = new SonicClientImpl());
            } else {
                LogUtils.info("wx", ">>create sonic session fail!>>");
            }
        }

    }

    /**
     * Session connection that answers every request with a fixed asset file as an HTTP 200
     * response with no headers; a weak reference keeps the session from holding the activity
     * alive.
     */
    private static class AssetSonicContent extends SonicSessionConnection {
        private final WeakReference<Context> contextRef;

        public AssetSonicContent(Context context, SonicSession session, Intent intent) {
            super(session, intent);
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * Returns 0 once the asset stream is open, and -1 if the context has been collected or the
         * asset cannot be opened.
         */
        @Override
        protected int internalConnect() {
            Context context = contextRef.get();
            if (null != context) {
                try {
                    InputStream localCacheStream = context.getAssets().open("sonic-demo-index.html");
                    responseStream = new BufferedInputStream(localCacheStream);
                    return 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        @Override
        protected BufferedInputStream internalGetResponseStream() {
            return responseStream;
        }

        @Override
        public void disconnect() {
            // The stream is only set after a successful connect, so there may be nothing to close.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getResponseCode() {
            return HttpURLConnection.HTTP_OK;
        }

        @Override
        public String getResponseHeaderField(String key) {
            return "";
        }

        @Override
        public Map<String, List<String>> getResponseHeaderFields() {
            return new HashMap<>(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up before initActionBar, which reads actionBarLayout and
        // rightActionButton.
        actionBarLayout = (RelativeLayout) rootView.findViewById(R.id.layoutActionBar);

        webView = (BridgeWebView) rootView.findViewById(R.id.webview);

        progressBar = (ProgressBar) rootView.findViewById(R.id.horizontal_progress_native);
        progressBar.setProgress(progressBar.getProgress() + 1);
        rightActionButton = (ImageView) rootView.findViewById(R.id.btnActionRight);

        netErrorLayout = (RelativeLayout) rootView.findViewById(R.id.rl_netError);
        retryView = (TextView) rootView.findViewById(R.id.tv_reTry);
        initActionBar();
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reports the retry click, then loads the URL recorded by the last
                // onReceivedError.
                reportClick("1030", "NoNetwork_TryAgain");
                webView.loadUrl(failingUrl);
            }
        });

        // Downloads are not handled in the web view; the URL goes to an external ACTION_VIEW
        // handler, unless the activity is already finishing.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (!activity.isFinishing()) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100% with no error the bar and the error layout are hidden; after an error
                // the else branch runs instead, so the error layout stays up.
                if (newProgress == 100 && !hasError) {
                    LogUtils.info("wx", ">>onProgressChanged>>100>>");
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    netErrorLayout.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                LogUtils.info("wx", ">>onReceivedTitle>>" + pageTitle);
                if (TextUtils.isEmpty(title)) {
                    if (!TextUtils.isEmpty(pageTitle) && !pageTitle.equals(url) && !pageTitle.startsWith("http:") && !pageTitle.startsWith("app.") && !pageTitle.startsWith("www.")) {
                        titleView.setText(pageTitle);
                    }
                }
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The user's choice is passed to the callback with retain set to false, so the
                // decision is not remembered and the page's next request prompts again.
                new CommonDialog(activity, R.style.dialog, false, "是否允许" + origin + "获取您的位置", new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick(Dialog dialog, boolean ok) {
                        callback.invoke(origin, ok, false);
                    }
                }).show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        // Order matters: the Sonic client must exist before configureWebView binds it into the JS
        // interface, and handlers are registered after the client is set.
        initSonic();
        configureWebView(webView);
        setupWebViewClient(webView);

        // Loading is skipped when no url was supplied.
        if (!TextUtils.isEmpty(url)) {
            loadSonicContent();
        }


        return rootView;

    }


    @Override
    public void onDestroy() {
        // Destroyed and nulled before super, so later web client callbacks that check sonicSession
        // skip it.
        if (sonicSession != null) {
            sonicSession.destroy();
            sonicSession = null;
        }
        super.onDestroy();
    }

    /**
     * With a Sonic client the web view is bound and clientReady lets the session feed it the page;
     * without one, url is loaded directly.
     */
    public void loadSonicContent() {
        if (sonicSessionClient != null) {
            sonicSessionClient.bindWebView(webView);
            sonicSessionClient.clientReady();
        } else { // 没有 sonic 客户端时直接加载
            CommonUtils.loadUrlWithSource(webView, url);
        }
    }

    /**
     * Enables JavaScript, DOM storage, the app cache, file and content access and geolocation, and
     * turns off saving of form data and passwords.
     */
    protected void configureWebView(WebView webView) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(CommonUtils.getUserAgent(activity));

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);
        // On API 21 and above, mixed content runs in compatibility mode, so some insecure
        // subresources on secure pages still load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Removes the searchBoxJavaBridge_ interface, which older system WebViews add by
        // themselves.
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        // The intent gives the page's "sonic" interface the url, the mode and the load start time;
        // its client is null when no Sonic session exists.
        Intent intent = new Intent();
        intent.putExtra("param_url", url);
        intent.putExtra("param_mode", mode);
        intent.putExtra("loadUrlTime", System.currentTimeMillis());
        this.webView.addJavascriptInterface(new SonicJsInterface(sonicSessionClient, intent), "sonic");
    }

    /**
     * Installs the bridge web client first so the handlers registered next are on the view that
     * will receive page calls.
     */
    protected void setupWebViewClient(BridgeWebView webView) {
        webView.setWebViewClient(new FragmentWebViewClient(webView, activity));
        registerNavHandlers();
        registerAlertHandler();
        registerStatisticsHandler();
    }

    /**
     * Bridge web client that also drives the fragment's progress bar, error view, URL
     * interception, phone dialog and Sonic resource serving.
     */
    protected class FragmentWebViewClient extends BridgeWebViewClient {

        public FragmentWebViewClient(BridgeWebView webView, Context context) {
            super(webView, context);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description,
                                    String failingUrl) {
            // Any error stops the load, hides progress and records the URL for retry; only a DNS
            // failure (ERROR_HOST_LOOKUP) shows the retry layout.
            super.onReceivedError(webView, errorCode, description, failingUrl);
            webView.stopLoading();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            hasError = true;
            BridgeWebFragment.this.failingUrl = failingUrl;
            LogUtils.info("wx", ">>onReceivedError>>errorCode>>" + errorCode + ">>description>>" + description + ">>failingUrl>>" + failingUrl);
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                netErrorLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            // Reset here so the error state from a previous page does not block hiding the
            // progress bar on this one.
            hasError = false;
            if (interceptUrlPrefix != null && pageUrl.toLowerCase().startsWith(interceptUrlPrefix.toLowerCase())) {
                view.stopLoading();

                if (urlLoadListener != null) {
                    urlLoadListener.onPageStart(pageUrl);
                }
            } else {
                super.onPageStarted(view, pageUrl, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            LogUtils.info("wx", ">>onPageFinished>>");
            if (sonicSession != null) {
                // Tells the Sonic session the page is done so it can finish its own work for that
                // URL.
                sonicSession.getSessionClient().pageFinish(pageUrl);
            }
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void handleTelUrl(final String telUrl) {
            super.handleTelUrl(telUrl);
            LogUtils.info("wx", ">>doPhoneCall>>" + telUrl);

            // The number is everything after the first colon, so "tel:123" shows "123" in the
            // dialog.
            int startIndex = telUrl.indexOf(":");
            String phone = telUrl.substring(startIndex + 1, telUrl.length());
            CommonDialog dialog = new CommonDialog(activity, R.style.dialog, false, "是否呼叫" + phone, new CommonDialog.ButtonClickListener() {
                @Override
                public void onButtonClick(Dialog dialog, boolean ok) {
                    if (ok) {

                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telUrl));
                        String[] permissions = {Manifest.permission.CALL_PHONE};
                        // Without CALL_PHONE permission the call is not placed; permission is
                        // requested with request code 1 and the user must tap the link again.
                        if (CommonUtils.hasPermissions(activity, permissions)) {
                            activity.startActivity(intent);
                        } else {
                            CommonUtils.requestPermissions(activity, permissions, 1);
                        }
                    }
                }
            });
            dialog.show();

        }

        /**
         * The API 21 request variant only extracts the URL and defers to the String variant, so
         * both paths share one rule.
         */
        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // With a session, Sonic may supply the resource; a null return lets the WebView fetch
            // it itself.
            return sonicSession != null ? (WebResourceResponse) sonicSession.getSessionClient().requestResource(url) : null;
        }
    }

    /**
     * Expects text, sureTitle and cancelTitle in the JSON; if any is missing getString throws, the
     * error is logged and no dialog or reply follows.
     */
    protected void registerAlertHandler() {
        webView.registerHandler("Alert", new MessageHandler() {
            @Override
            public void handle(String data, final BridgeMessage message) {
                String text;
                String sureTitle;
                String cancelTitle;
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    text = jsonObj.getString("text");
                    sureTitle = jsonObj.getString("sureTitle");
                    cancelTitle = jsonObj.getString("cancelTitle");

                    // The cancel button is shown only when cancelTitle is non-empty.
                    CommonDialog dialog = new CommonDialog(activity, R.style.dialog, text, cancelTitle, sureTitle, !TextUtils.isEmpty(cancelTitle), new CommonDialog.ButtonClickListener() {

                        @Override
                        public void onButtonClick(Dialog dialog, boolean ok) {
                            // Replies to the same callback id with index "1" for OK and "0" for
                            // cancel; the unquoted key is accepted by the org.json parser.
                            String index = ok ? "{index:\"1\"}" : "{index:\"0\"}";
                            try {
                                JSONObject jsonObj = new JSONObject(index);
                                message.setParams(jsonObj);
                                webView.sendMessage(message);
                            } catch (JSONException e) {
                                LogUtils.info("wx", ">>JSONException>>" + e.toString());
                            }
                        }
                    });
                    dialog.show();

                } catch (JSONException e) {
                    LogUtils.info("wx", e.toString());
                }

            }

        });
    }

    /**
     * Type "mv" reports an event, first taking the page's device id when given; "pv" reports a
     * page view; other types are ignored and malformed JSON is only logged.
     */
    protected void registerStatisticsHandler() {
        webView.registerHandler("Statistics", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("wx", ">>H5data>>did Statistics handler>>" + data);
                Gson gson = new Gson();
                try {
                    GSH5StatisticsEntity entity = gson.fromJson(data, GSH5StatisticsEntity.class);
                    if ("mv".equals(entity.getType())) {
                        if (!TextUtils.isEmpty(entity.getDevice_id())) {
                            statisticsInfo.setDeviceId(entity.getDevice_id());
                        }
                        reportEvent(entity.getEvent_id(), entity.getEvent(), entity.getEvent_type(), entity.getEvent_status(),
                                entity.getBody());
                    } else if ("pv".equals(entity.getType())) {
                        reportPageView(entity.getUrl_id(), entity.getEvent());
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.info("wx", e.toString());
                }
            }

        });
    }

    /**
     * NewH5 opens an H5 path: "/#/MoreFault" goes to the feedback activity when logged in, or to
     * login otherwise; any other non-empty path is built into a full URL and loaded in this view.
     * BackToNativePage only understands "home", which starts the map activity without finishing
     * this one.
     */
    private void registerNavHandlers() {
        webView.registerHandler("NewH5", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("wx", ">>H5data>>did NewH5 handler>>" + data);
                String h5Url;
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    h5Url = jsonObj.getString("url");
                    if (!TextUtils.isEmpty(h5Url)) {
                        if (h5Url.equals("/#/MoreFault")) {
                            if (CommonUtils.isLoggedIn()) {
                                Intent intent = new Intent(activity, GSFAQContorlActivity.class);
                                intent.putExtra("URL", ApiClient.buildH5Url(h5Url));
                                intent.putExtra("Title", "更多问题反馈");
                                intent.putExtra("refer_page_id", "1003");
                                intent.putExtra("refer_page_name", "help");
                                intent.putExtra("param_mode", 1);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, GSLoginActivity.class);
                                intent.putExtra("refer_page_id", "1003");
                                intent.putExtra("refer_page_name", "help");
                                startActivity(intent);
                            }
                        } else {
                            webView.loadUrl(ApiClient.buildH5Url(h5Url));
                        }
                    }

                } catch (JSONException e) {
                    LogUtils.info("wx", e.toString());
                }

            }

        });

        webView.registerHandler("BackToNativePage", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("wx", ">>H5data>>did BackToNativePage handler>>" + data);
                String page;
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    page = jsonObj.getString("page");
                    if (!TextUtils.isEmpty(page)) {
                        Intent intent = null;
                        if (page.equals("home")) {
                            intent = new Intent(activity, GSMapActivity.class);
                        }
                        if (intent != null) {
                            activity.startActivity(intent);
                        }
                    }

                } catch (JSONException e) {
                    LogUtils.info("wx", e.toString());
                }

            }

        });

    }
}
