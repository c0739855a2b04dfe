package com.ellano.wecharge.Bridge;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellano.wecharge.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Des:WebView客户端，与shouldOverrideUrlLoading方法配合实现拦截js消息
 * 重写shouldOverrideUrlLoading()方法，拦截所有URL加载并处理gs-bridge协议消息
 */

public class BridgeWebViewClient extends WebViewClient {

    /**
     * Used instead of the callback's view argument for loading scripts and dispatching messages.
     */
    private BridgeWebView webView;
    /**
     * Needed only to open the asset that holds the bridge script.
     */
    private Context context;

    public BridgeWebViewClient(BridgeWebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * 拦截URL加载，处理JS发来的桥接消息
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlStr) {
        LogUtils.info("wx", ">>shouldOverrideUrlLoading>>" + urlStr);
        //对URL进行解码
        try {
            // Decoding comes first so the comparisons below see plain text; if decoding fails, the
            // raw URL is matched instead. URLDecoder also turns + into a space.
            urlStr = URLDecoder.decode(urlStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (urlStr.equals("gs-bridge://__BRIDGE_LOADED__")) {
            String bridge = readAssetText(context, "bridge.js.txt");
            this.webView.loadUrl("javascript:" + bridge);
        } else if (urlStr.equals("gs-bridge://__GS_QUEUE_MESSAGE__")) {
            this.webView.loadUrl("javascript:JSBridge._fetchQueue()");
        } else if (urlStr.startsWith("gs-bridge://return/_fetchQueue/")) {
            String result = stripFetchQueuePrefix(urlStr);
            LogUtils.info("wx", ">>data>>" + result);
            if (!TextUtils.isEmpty(result)) {
                //将json格式返回值转成JavaBean对象
                List<BridgeMessage> responseMsg = parseMessages(result);
                if (responseMsg != null && responseMsg.size() > 0) {
                    LogUtils.info("wx", ">>responseMsg.size()>>" + responseMsg.size());
                    for (BridgeMessage message : responseMsg) {
                        //根据handlerName分发给对应的处理器
                        this.webView.dispatchResponse(message);
                    }
                }
            }
        } else if (urlStr.startsWith("tel:")) {
            handleTelUrl(urlStr);
        }
        // Returning true for every URL, bridge or not, means the WebView never navigates on its
        // own; unmatched URLs are simply ignored.
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String urlStr) {
    }

    public String stripFetchQueuePrefix(String url) {
        // Removes every occurrence of the prefix, not only the leading one; a URL that is just the
        // prefix yields an empty string, and nothing is dispatched.
        return url.replace("gs-bridge://return/_fetchQueue/", "");
    }

    //解析从JS端返回的json中的信息
    public List<BridgeMessage> parseMessages(String json) {
        LogUtils.info("wx", ">>BridgeWebViewClient>>" + json);
        List<BridgeMessage> messages = new ArrayList<>();
        // A malformed array is logged, and the messages parsed before the error are still
        // returned, so the result is never null.
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                BridgeMessage message = new BridgeMessage();
                JSONObject jo = (JSONObject) jsonArray.get(i);
                // Absent or JSON-null fields become empty strings, so dispatch by handler name
                // never sees null.
                String callbackId = jo.isNull("callbackId") ? "" : jo.getString("callbackId");
                String handlerName = jo.isNull("handlerName") ? "" : jo.getString("handlerName");
                String data = jo.isNull("data") ? "" : jo.getString("data");
                message.setCallbackId(callbackId);
                message.setHandlerName(handlerName);
                message.setData(data);
                messages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messages;
    }

    //读取assets中的文本文件，跳过以//开头的注释行
    public String readAssetText(Context context, String fileName) {
        String content = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder builder = new StringBuilder();
            // Lines are joined without line breaks, and whole lines made of optional whitespace
            // and then // are dropped; for example "  // note" is skipped while "a(); // note" is
            // kept.
            do {
                line = bufferedReader.readLine();
                if (line != null && !line.matches("^\\s*\\/\\/.*")) {
                    builder.append(line);
                }
            } while (line != null);
            bufferedReader.close();
            inputStream.close();
            content = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream even when reading fails; in that case content stays null and null
            // is returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    //处理tel:链接，子类可重写
    protected void handleTelUrl(String url) {
    }
}
