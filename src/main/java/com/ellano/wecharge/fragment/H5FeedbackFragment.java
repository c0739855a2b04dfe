/*
 * Hosts the H5 help and feedback page in a bridge web view and connects its handlers to native
 * actions. Scan and GetUploadImg save the bridge callback id, and sendScanResult and sendImageUrl
 * later answer the page through those saved ids. The image URL sent back is also kept and attached
 * to each following Feedback submission, which posts feedback/submit behind a progress dialog and
 * ends in a success or failure dialog. ReScan writes AppConfig.macAddress, which H5OrderFragment's
 * GetShopId later reports as the device id. The host is cast to GSFAQContorlActivity for the photo
 * menu and the order id, so it must be that activity.
 */
package com.ellano.wecharge.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellano.wecharge.Bridge.BridgeMessage;
import com.ellano.wecharge.Bridge.BridgeWebFragment;
import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.Bridge.MessageHandler;
import com.ellano.wecharge.Entity.GSH5StatisticsEntity;
import com.ellano.wecharge.Entity.GSfeedBackEntity;
import com.ellano.wecharge.Entity.GsUpdateImageUrlEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSFAQContorlActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.common.CommonDialog;
import com.ellano.wecharge.common.ContextMenuDialog;
import com.ellano.wecharge.common.LoadingDialogHelper;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.activity.CaptureActivity;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class H5FeedbackFragment extends BridgeWebFragment implements ContextMenuDialog.OnMenuItemClickListener{

    /**
     * Callback id of the latest Scan call; null until the page calls Scan.
     */
    private String scanCallbackId;
    private String scanMac;
    /**
     * Callback id of the latest GetUploadImg call; sendImageUrl replies with it.
     */
    private String uploadCallbackId;
    /**
     * Written by sendImageUrl and kept for every later submitFeedback call.
     */
    private String imageUrl;
    /**
     * Reported as the device id in "mv" statistics records.
     */
    private String deviceId;


    /**
     * canGoBack true with returnToMap false makes the back key walk web history first, then the
     * fragment back stack, then finish the activity.
     */
    public static H5FeedbackFragment newInstance(String url, String title, String deviceId, int mode){
        H5FeedbackFragment fragment = new H5FeedbackFragment();
        fragment.url = url;
        fragment.title = title;
        fragment.deviceId = deviceId;
        fragment.canGoBack = true;
        fragment.returnToMap = false;
        fragment.showActionBar = true;
        fragment.mode = mode;
        return fragment;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        registerHandlers();
        // Shared by submitFeedback's callbacks, which show it in onBefore and dismiss it on error
        // or response.
        progressDialog = LoadingDialogHelper.createProgressDialog(activity);
        return rootView;
    }

    /**
     * 统计
     */
    @Override
    protected void registerStatisticsHandler() {
        webView.registerHandler("Statistics", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("wx",">>H5data>>did Statistics handler>>"+data);

                try {
                    GSH5StatisticsEntity entity = new Gson().fromJson(data, GSH5StatisticsEntity.class);
                    // Type "mv" sends an event record carrying this fragment's deviceId and the shop
                    // id. Type "pv" sends a page record. Any other type, or data that is not JSON, is
                    // ignored.
                    if("mv".equals(entity.getType())){

                        statisticsInfo.setDeviceId(deviceId);
                        // AppConfig.shopId holds the shop id written by H5OrderFragment's GetShopId
                        // handler.
                        statisticsInfo.setShopId(AppConfig.shopId);
                        reportEvent(entity.getEvent_id(), entity.getEvent(),
                                entity.getEvent_type(), entity.getEvent_status(), entity.getBody());
                    }else if ("pv".equals(entity.getType())){
                        reportPageView(entity.getUrl_id(), entity.getEvent());
                    }
                } catch (JsonSyntaxException e) {
                    LogUtils.info("wx",e.toString());
                }
            }
        });
    }

    private void registerHandlers() {
        //注册H5调用扫码的处理函数
        webView.registerHandler("Scan", new MessageHandler() {

            @Override
            public void handle(String data, BridgeMessage message) {
                // Saved before the scanner opens so that sendScanResult answers this exact call.
                scanCallbackId = message.getCallbackId();
                Intent intent = new Intent(activity, CaptureActivity.class);
                intent.putExtra("ActionFromType", "webview");
                intent.putExtra("refer_page_id", "1003");
                intent.putExtra("refer_page_name", "help");
                // Request code 120 identifies this scan when the result comes back.
                startActivityForResult(intent, 120);
            }
        });
        //注册H5调用扫码的处理函数
        webView.registerHandler("ReScan", new MessageHandler() {

            @Override
            public void handle(String data, BridgeMessage message) {
                // A missing or empty mac_address opens the scanner. Otherwise the mac is stored in
                // AppConfig.macAddress and the connect screen opens. On invalid JSON nothing is
                // opened.
                String macAddress = "";
                try {
                    JSONObject json = new JSONObject(data);
                    // isNull is true for both a missing key and a JSON null, so both leave
                    // macAddress empty and open the plain scanner.
                    if (!json.isNull("mac_address")) {

                        macAddress = json.getString("mac_address");
                    }
                    if(TextUtils.isEmpty(macAddress)) {
                        Intent intent = new Intent(activity, CaptureActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, GSConnectChargeActivity.class);
                        intent.putExtra("params", "connect");
                        intent.putExtra("refer_page_id", "1003");
                        intent.putExtra("refer_page_name", "help");
                        // Written before the activity starts; H5OrderFragment's GetShopId reads it
                        // as the device id.
                        AppConfig.macAddress = macAddress;
                        startActivity(intent);
                    }
                } catch (JSONException e) {

                }

            }
        });
        //注册H5调用拍照/打开相册的处理函数
        webView.registerHandler("GetUploadImg", new MessageHandler() {

            @Override
            public void handle(String data, BridgeMessage message) {
                // Only the latest call's id is kept, so a second GetUploadImg before the reply
                // replaces the first.
                uploadCallbackId = message.getCallbackId();
                showPhotoChooser(webView);
            }
        });
        //注册H5调用提交的处理函数
        webView.registerHandler("Feedback", new MessageHandler() {

            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("wx",">>Feedback>>"+data);
                // The whole payload becomes one GSfeedBackEntity and is submitted at once.
                GSfeedBackEntity feedBackEntity = new Gson().fromJson(data,GSfeedBackEntity.class);
                submitFeedback(feedBackEntity);
            }
        });

        webView.registerHandler("NewH5", new MessageHandler() {
            @Override
            public void handle(String data, BridgeMessage message) {
                LogUtils.info("wx",">>H5data>>did NewH5 handler>>"+data);
                try {
                    // A payload without "url" throws JSONException; it is logged and no page
                    // opens.
                    String url = new JSONObject(data).getString("url");
                    Intent intent = new Intent(activity, GSWebViewActivity.class);
                    intent.putExtra("URL", ApiClient.buildH5Url(url));
                    // Mode 1 here, while H5OrderFragment opens its new pages with mode 2.
                    intent.putExtra("param_mode", 1);
                    activity.startActivity(intent);
                } catch (JSONException e) {
                    LogUtils.info("wx",e.toString());
                }
            }
        });
    }


    /**
     * Replies to the saved Scan callback with {"mac_address": mac}; if building the JSON fails,
     * the message is still sent without params.
     */
    public void sendScanResult(String mac) {
        scanMac = mac;
        BridgeMessage msg = new BridgeMessage(scanCallbackId, "Scan");
        try {
            JSONObject json = new JSONObject();
            json.put("mac_address", mac);
            LogUtils.info("wx",">>testJson>>"+json);
            msg.setParams(json);
        } catch (JSONException e) {
            LogUtils.info("wx",e.toString());
        }
        webView.sendMessage(msg);
    }

    /**
     * Replies to the saved GetUploadImg callback with {"image": url} and keeps the URL for the
     * next submission.
     */
    public void sendImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        BridgeMessage msg = new BridgeMessage(uploadCallbackId, "GetUploadImg");
        try {
            JSONObject json = new JSONObject();
            json.put("image", imageUrl);
            LogUtils.info("wx",">>sendImageUrl>>"+json);
            msg.setParams(json);
        } catch (JSONException e) {
            LogUtils.info("wx",e.toString());
        }
        webView.sendMessage(msg);
    }

    /**
     * Item ids 0 and 1 are the ids that onMenuItemClick switches on.
     */
    public void showPhotoChooser(View anchor) {
        ContextMenuDialog menuDialog = new ContextMenuDialog(anchor, true, this);
        menuDialog.addItem(0, 0, "拍照");
        menuDialog.addItem(0, 1, "我的相册");

        menuDialog.show();
    }

    @Override
    public void onMenuItemClick(View anchor, CharSequence title, int which, int id, int index) {
        // Id 0 asks the host for camera permission and id 1 opens the photo list; other ids do
        // nothing.
        switch (id) {
            case 0:
                ((GSFAQContorlActivity)activity).requestCameraPermission();
                break;
            case 1:
                ((GSFAQContorlActivity)activity).openPhotoList();
                break;
            default:
                break;
        }
    }

    private void submitFeedback(GSfeedBackEntity feedBackEntity) {
        RequestParams params = new RequestParams();
        params.put("mac_address",feedBackEntity.getMac_address());
        // The numeric type is sent as text, so a type of 2 becomes "2".
        params.put("type",feedBackEntity.getType()+"");
        // The image is added only when sendImageUrl has run with a non-empty URL; it stays set for
        // later submissions.
        if(!TextUtils.isEmpty(imageUrl)) {
            params.put("image", imageUrl);
        }
        if(!TextUtils.isEmpty(feedBackEntity.getContent())) {
            params.put("content", feedBackEntity.getContent());
        }
        // An order id is sent only when the host has one and it is not "-1".
        if(!TextUtils.isEmpty(((GSFAQContorlActivity)activity).orderId) && !((GSFAQContorlActivity)activity).orderId.equals("-1")) {
            params.put("order_id", ((GSFAQContorlActivity)activity).orderId);
        }
        ApiClient.sendRequest(MyApplication.getContext(), params, "feedback/submit", new JsonCallback<GsUpdateImageUrlEntity>(new ResponseParser()) {
            @Override
            public void onError(Call call, Exception ex, int id) {
                progressDialog.dismiss();
                // Network exceptions close the progress dialog without any message; other errors
                // show the failure dialog.
                if(!CommonUtils.isNetworkException(ex)) {
                    showFailureDialog();
                }
            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                progressDialog.show();
            }

            @Override
            public void onResponse(GsUpdateImageUrlEntity res, int id) {
                progressDialog.dismiss();
                if (isSuccess()) {
                    new CommonDialog(activity,R.style.dialog,"反馈提交成功","我们会尽快处理您的订单，请耐心等待。",false,new CommonDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(Dialog dialog, boolean isSure) {
                            // Only the confirm button leaves for the map and finishes this
                            // activity; the other button just closes the dialog.
                            if (isSure) {
                                Intent intent = new Intent(activity,GSMapActivity.class);
                                intent.putExtra("refer_page_id", "1009");
                                intent.putExtra("refer_page_name", "feedback");
                                startActivity(intent);
                                activity.finish();
                            }
                        }
                    }).show();

                } else {
                    showFailureDialog();
                }
            }
        });
    }

    /**
     * Failure dialog with a title and message only and no listener.
     */
    private void showFailureDialog() {
        new CommonDialog(activity,R.style.dialog,"反馈提交失败","请稍后重试。",false,null).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed (true); every other key returns false so the host handles it.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                result = true;
                if(returnToMap){
                    Intent intent = new Intent(activity, GSMapActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }else if(canGoBack) {
                    if(webView.canGoBack()){
                        webView.goBack();
                    }
                    else if(getFragmentManager().getBackStackEntryCount() > 0){
                        getFragmentManager().popBackStack();
                    }
                    else {
                        activity.finish();
                    }
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("Result",true);
                    activity.finish();
                }
                break;
            default:
                break;
        }
        return result;
    }

}
