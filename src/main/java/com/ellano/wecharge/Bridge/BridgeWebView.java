package com.ellano.wecharge.Bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ellano.wecharge.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Des:桥接WebView类, 继承自系统的Webview
 * 加载网页，页面通过gs-bridge://协议的URL发送消息，由BridgeWebViewClient的shouldOverrideUrlLoading拦截处理
 */

public class BridgeWebView extends WebView {

    Map<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();

    public BridgeWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }

    /**
     * Every constructor ends here, so each instance gets the same bridge client and alert
     * handling.
     */
    private void initWebView(final Context context) {
        //设置支持的js开关
        getSettings().setJavaScriptEnabled(true);
        //设置WebViewClient
        setWebViewClient(new BridgeWebViewClient(this, context));

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });
    }

    /**
     * 注册一个JS方法在handler里面
     */
    public void registerHandler(String handlerName, MessageHandler handler) {
        // A null handler is ignored, leaving any handler already stored under that name in place;
        // a non-null one replaces it.
        if (handler != null) {
            handlers.put(handlerName, handler);
        }

    }

    /**
     * 分发JS返回的数据
     */
    public void dispatchResponse(BridgeMessage message) {
        String handlerName = message.getHandlerName();
        MessageHandler handler = handlers.get(handlerName);
        // Messages whose name has no registered handler are dropped, including the empty name that
        // parseMessages uses for a missing field.
        if (handler != null) {
            handler.handle(message.getData(), message);
        }
    }

    /**
     * 发送一个消息到JS
     */
    public void sendMessage(BridgeMessage message) {
        //转义反斜杠和单引号，使消息在JS单引号字符串中保持原样
        String json = message.toJsonString().replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the added escape characters are
        // not doubled again; a payload containing it's becomes it\'s inside the quoted argument.
        String url = String.format("javascript:JSBridge._handleMessageFromApp('%s')", json);
        LogUtils.info("wx", ">>jsCommand>>" + url);
        //只在主线程中加载
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrl(url);
        }
    }

}
