/*
 * Device-page variant of BridgeWebFragment that inflates its own layout, adds Scan, CreateOrder
 * and DeviceDetail bridge handlers, and does its own back-key handling. Scan starts the QR capture
 * activity and remembers the page's callback id; sendScanResult, called later with the scanned
 * text, replies to that id. DeviceDetail queries the server for the fragment's MAC address and
 * returns the entity's JSON to the page. The refer-page fields go into the statistics info, and
 * two known H5 paths report a page view on create.
 */
package com.ellano.wecharge.Bridge;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ellano.wecharge.Entity.GSDeviceDeatilEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.LogUtils;
import com.google.zxing.activity.CaptureActivity;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWebFragment extends BridgeWebFragment {

    /**
     * Last device detail returned by the server; set only on a successful response.
     */
    private GSDeviceDeatilEntity deviceDetail;
    private String referPageId;
    private String referPageName;
    private String macAddress;
    /**
     * Callback id of the pending Scan call; sendScanResult replies under it, so a later Scan call
     * replaces it.
     */
    private String callbackId;
    private String orderCallbackId;
    private String scanResult;


    /**
     * Back walks web history and then the fragment stack; macAddress stays null, so DeviceDetail
     * sends a null MAC.
     */
    public static DeviceWebFragment newInstance(String url, String title, int mode) {

        DeviceWebFragment webFragment = new DeviceWebFragment();
        webFragment.url = url;
        webFragment.title = title;
        webFragment.canGoBack = true;
        webFragment.returnToMap = false;
        webFragment.showActionBar = true;
        webFragment.mode = mode;

        return webFragment;

    }

    /**
     * Same as newInstance, but also stores the MAC address that DeviceDetail sends to the server.
     */
    public static DeviceWebFragment newInstanceWithMac(String url, String title, String macAddress, int mode) {

        DeviceWebFragment webFragment = new DeviceWebFragment();
        webFragment.url = url;
        webFragment.title = title;
        webFragment.macAddress = macAddress;
        webFragment.canGoBack = true;
        webFragment.returnToMap = false;
        webFragment.showActionBar = true;
        webFragment.mode = mode;

        return webFragment;
    }

    /**
     * Must be called before onCreateView, which copies these values into statisticsInfo.
     */
    public void setReferPage(String referPageId, String referPageName) {
        this.referPageId = referPageId;
        this.referPageName = referPageName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before super because the base onCreateView looks up its views in rootView.
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        registerHandlers();
        statisticsInfo.setReferPageId(referPageId);
        statisticsInfo.setReferPageName(referPageName);
        // url must be non-null here, since equals is called on it; only the agreement and fault
        // pages report a page view.
        if (url.equals(ApiClient.buildH5Url("/#/Pact"))) {
            reportPageView("1012", "useragreement");
        } else if (url.equals(ApiClient.buildH5Url("/#/Fault"))) {
            reportPageView("1003", "help");
        }
        LogUtils.info("wx", ">>devicesMac>>" + macAddress);
        return rootView;
    }

    private void registerHandlers() {

        // Launches the scanner with request code 120; the result is expected to reach
        // sendScanResult.
        webView.registerHandler("Scan", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                callbackId = message.getCallbackId();
                Intent intent = new Intent(activity, CaptureActivity.class);
                intent.putExtra("ActionFromType", "webview");
                intent.putExtra("refer_page_id", "1009");
                intent.putExtra("refer_page_name", "feedback");
                // 宿主须为 GSWebViewActivity
                GSWebViewActivity webViewActivity = (GSWebViewActivity) activity;
                startActivityForResult(intent, 120);
            }
        });

        webView.registerHandler("CreateOrder", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("fxg", "CreateOrder data:" + data);
                // Only the callback id is kept here; this handler sends no reply.
                orderCallbackId = message.getCallbackId();

            }
        });

        webView.registerHandler("DeviceDetail", new MessageHandler() {
            @Override
            public void handle(String data, final BridgeMessage message) {

                RequestParams requestParams = new RequestParams();
                // The MAC comes from newInstanceWithMac and is null when the fragment was made by
                // newInstance.
                requestParams.put("mac_address", macAddress);
                ApiClient.sendRequest(activity, requestParams, "devices/pay/detail", new JsonCallback<GSDeviceDeatilEntity>(new ResponseParser()) {

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(GSDeviceDeatilEntity deviceDetailEntiy, int id) {

                        // On success the entity's JSON is sent back under the DeviceDetail
                        // callback id; on failure a toast shows the server message and the page
                        // gets no reply.
                        if (isSuccess()) {
                            deviceDetail = deviceDetailEntiy;
                            LogUtils.info("wx", ">>GSDeviceDeatilEntity>>" + deviceDetail.toJSON());
                            try {
                                JSONObject jsonObj = new JSONObject(deviceDetail.toJSON());
                                message.setParams(jsonObj);
                                webView.sendMessage(message);
                            } catch (JSONException e) {
                                LogUtils.info("wx", ">>JSONException>>" + e.toString());
                            }
                        } else {
                            Toast.makeText(activity, getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }

        });
    }

    /**
     * Builds a new message from the stored callback id so the reply matches the page's Scan call;
     * if building the JSON fails, the message goes out without params and carries only responseId.
     */
    public void sendScanResult(String scanResult) {
        this.scanResult = scanResult;
        BridgeMessage responseMessage = new BridgeMessage(callbackId, "Scan");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("mac_address", scanResult);
            LogUtils.info("wx", ">>testJson>>" + jsonObj);
            responseMessage.setParams(jsonObj);

        } catch (JSONException e) {
            LogUtils.info("wx", e.toString());
        }
        webView.sendMessage(responseMessage);

    }

    /**
     * Returns true only for the back key, which it consumes; other keys report false and are left
     * for others to handle.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 加上这几行就可以拦截到key事件了
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (returnToMap) {
                    Intent intent = new Intent(activity, GSMapActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (canGoBack) {
                    // Unlike the base home button, which hands a back key to this method, this
                    // pops the fragment back stack directly when web history is exhausted.
                    if (!webView.canGoBack()) {
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                        } else {
                            activity.finish();
                        }
                    } else {
                        webView.goBack();
                    }
                } else {
                    // When neither flag is set, back always finishes the activity.
                    Intent intent = new Intent();
                    intent.putExtra("Result", true);
                    activity.finish();
                }

                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
