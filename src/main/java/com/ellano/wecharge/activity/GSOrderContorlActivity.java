/*
 * Order-and-payment host screen. It shows an H5 order fragment, and the public placeOrder sends
 * the collected order fields plus the current connection type and MAC address to the
 * order/app/place endpoint. The response stores charge time and order id in AppConfig and selects
 * WeChat (payment_type "3") or Alipay ("4"), or skips payment when the payload is mock or
 * auth_code is 2. WeChat results arrive as a local broadcast, and Alipay results arrive through
 * payHandler on the main thread. Success always ends in navigateToConnect, which opens the
 * charge-connection screen and finishes this one. Failure cancels the order by the orderId saved
 * from the place response, so cancelOrder is only meaningful after a successful placeOrder.
 */
package com.ellano.wecharge.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ellano.wecharge.Entity.GSWxPayMent;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.common.LoadingDialogHelper;
import com.ellano.wecharge.fragment.H5OrderFragment;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.pay.PayResult;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.wxapi.OnWxResponsereceiver;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class GSOrderContorlActivity extends BaseActivity {
    /**
     * orderId is filled from the place-order response and later read by cancelOrder; paymentType
     * holds the server's payment_type string.
     */
    private String orderId, paymentType;
    /**
     * payForm is the Alipay order string taken from payment.payForm and passed unchanged to
     * PayTask. title is never assigned here, so it reaches the fragment as null.
     */
    private String payForm, url, macAddress, title;
    /**
     * Parsed WeChat payment payload; payWithWeChat reads every PayReq field from it.
     */
    private GSWxPayMent wxPayment;
    /**
     * Registered in onCreate and unregistered in onDestroy, so WeChat results are only handled
     * while this activity exists.
     */
    private OnWxResponsereceiver wxResponseReceiver;
    private H5OrderFragment chargeFragment = null;
    private IWXAPI wxApi;
    private String deviceDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Created with a null app id and then registered explicitly with one; the same object
        // serves the support check and sendReq.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WX_APP_ID");
        url = ApiClient.buildH5Url("");
        macAddress = AppConfig.macAddress;
        Intent intent = getIntent();
        deviceDetail = intent.getStringExtra("deviceDetail");
        // The fragment receives the H5 url, title, the MAC address from AppConfig and the
        // deviceDetail extra from the launching intent.
        chargeFragment = H5OrderFragment.newInstance(url, title, macAddress, deviceDetail);
        fragmentManager.beginTransaction().replace(R.id.fragment_content, chargeFragment).commit();
        // The referral ids are handed over right after commit() is called on the transaction.
        chargeFragment.setReferPage(intent.getStringExtra("refer_page_id"), intent.getStringExtra("refer_page_name"));
        // loadingDialog is shown when the place request starts and must be dismissed on every
        // failure path, or it stays on screen.
        loadingDialog = LoadingDialogHelper.createProgressDialog(context);
        wxResponseReceiver = new OnWxResponsereceiver(new OnWxResponsereceiver.ResponseListener() {
            @Override
            public void onResult(int resultCode) {
                if (resultCode == BaseResp.ErrCode.ERR_OK) {
                    // On devices where this check returns true, navigation is posted to the main
                    // looper with a 1000 ms delay instead of running immediately.
                    if (CommonUtils.needsPermissionWorkaround()) {
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.info("tester", ">>OnWxResponsereceiver>>getMainLooper>>");
                                navigateToConnect();
                            }
                        }, 1000);
                    } else {
                        navigateToConnect();
                    }
                } else {
                    // Every non-OK result cancels the order. Only results other than user cancel
                    // also show a toast and report the failure event.
                    loadingDialog.dismiss();
                    // -2：用户取消支付
                    if (resultCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
                        ToastUtils.showToast(MyApplication.getContext(), "支付失败");
                        reportPageEvent("1010", "error", "5", "桌面机支付失败弹层");
                    }
                    cancelOrder();
                }
            }
        });
        IntentFilter filter = new IntentFilter();
        // The receiver only listens for the WeChat response action, and it is registered with
        // LocalBroadcastManager, so only broadcasts sent within this app reach it.
        filter.addAction(OnWxResponsereceiver.ACTION_WX_RESPONSE);
        LocalBroadcastManager.getInstance(this).registerReceiver(wxResponseReceiver, filter);
    }

    /**
     * Opens the connect screen in "charge" mode and finishes this activity, so Back from there
     * does not return to the payment screen.
     */
    private void navigateToConnect() {
        Intent intent = new Intent(GSOrderContorlActivity.this, GSConnectChargeActivity.class);
        intent.putExtra("params", "charge");
        // Bluetooth connections are tagged 1006/payment and 2G connections 1038/2Gpayment; any
        // other connect type sends no referral extras.
        if (AppConfig.connectType == AppConfig.connectTypeBluetooth) {
            intent.putExtra("refer_page_id", "1006");
            intent.putExtra("refer_page_name", "payment");
        } else if (AppConfig.connectType == AppConfig.connectType2G) {
            intent.putExtra("refer_page_id", "1038");
            intent.putExtra("refer_page_name", "2Gpayment");
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.info("tester", ">>GSOrderContorlActivity>>onRestart>>");

    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.info("tester", ">>GSOrderContorlActivity>>onStop>>");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.info("tester", ">>GSOrderContorlActivity>>onPause>>");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a teardown before the receiver was created.
        if (wxResponseReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(wxResponseReceiver);
    }

    /**
     * 取消订单
     */
    private void cancelOrder() {
        // Uses orderId from the last place-order response; the server answer is only surfaced when
        // it reports failure, and network errors are silently ignored.
        RequestParams params = new RequestParams();
        params.put("order_id", orderId);
        ApiClient.sendRequest(MyApplication.getContext(), params, "order/cancel", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                if (!isSuccess()) {
                    ToastUtils.showToast(MyApplication.getContext(), getMessage());
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }
        });
    }

    /**
     * 提交订单
     */
    public void placeOrder(Map<String, String> map) {
        // Without a MAC address or with a negative connect type the request is never sent and the
        // loading dialog is never shown.
        if (TextUtils.isEmpty(macAddress) || AppConfig.connectType < 0) {
            ToastUtils.showToast(MyApplication.getContext(), "缺少创建订单的必要参数");
            return;
        }
        RequestParams params = new RequestParams();
        // Every caller-supplied entry is logged and copied into the request before connect_type
        // and mac_address are added from AppConfig and this activity.
        for (String keyString: map.keySet()){
            LogUtils.info("wx", ">>keyString>>" + keyString + ",>>keyValues>>" + map.get(keyString));
            params.put(keyString, map.get(keyString));
        }
        params.put("connect_type", String.valueOf(AppConfig.connectType));
        params.put("mac_address", macAddress);
        ApiClient.sendRequest(MyApplication.getContext(), params, "order/app/place", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                loadingDialog.show();
            }

            @Override
            public void onResponse(String response, int id) {
                if (isSuccess()) {
                    LogUtils.info("wx", ">>did URL_createOrder>>" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(getData());
                        // auth_code defaults to -1 and time_length to -1 when absent, so
                        // AppConfig.chargeTime is -1 for orders without a length.
                        int authCode = jsonObject.isNull("auth_code") ? -1 : jsonObject.getInt("auth_code");
                        AppConfig.chargeTime = (!jsonObject.isNull("time_length")) ? jsonObject.getInt("time_length") : -1;
                        orderId = jsonObject.isNull("order_id") ? "" : jsonObject.getString("order_id");
                        // AppConfig.orderId is only updated for a non-empty id; for example "1024"
                        // becomes the long 1024.
                        if (!TextUtils.isEmpty(orderId)) {
                            AppConfig.orderId = Long.parseLong(orderId);
                        }
                        // Payment is only attempted when the response carries a payment object;
                        // payment_type then selects the channel, and other values start nothing.
                        if (!jsonObject.isNull("payment")) {
                            paymentType = jsonObject.isNull("payment_type") ? "" : jsonObject.getString("payment_type");
                            if (paymentType.equals("3")) {
                                wxPayment = new Gson().fromJson(jsonObject.get("payment").toString(),
                                        GSWxPayMent.class);
                                // A mock payment skips the WeChat call and goes straight to the
                                // connect screen.
                                if (wxPayment.isMock()) {
                                    navigateToConnect();
                                } else {
                                    payWithWeChat();
                                }
                            } else if (paymentType.equals("4")) {
                                // For Alipay the dialog is dismissed first, because the SDK shows
                                // its own UI. getString throws if payForm is absent, which lands
                                // in the JSONException branch.
                                loadingDialog.dismiss();
                                JSONObject paymentJson = jsonObject.getJSONObject("payment");
                                payForm = paymentJson.getString("payForm");
                                // The Alipay payload is parsed with the WeChat payment class only
                                // to read its mock flag.
                                GSWxPayMent aliPayMent = new Gson().fromJson(jsonObject.get("payment").toString(),
                                        GSWxPayMent.class);
                                if (aliPayMent != null && aliPayMent.isMock()) {
                                    navigateToConnect();
                                } else {
                                    payWithAlipay();
                                }

                            }
                        }

                        // auth_code 2 leads to the connect screen, and this check runs after the
                        // payment branch.
                        if (authCode == 2) {
                            loadingDialog.dismiss();
                            navigateToConnect();
                        }
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        LogUtils.logMessage(e.toString());
                    }

                } else {
                    // Code 1403 sends the user to login; any other failure shows the server
                    // message.
                    if (getCode() == 1403) {
                        loadingDialog.dismiss();
                        CommonUtils.goToLogin(GSOrderContorlActivity.this);
                    } else {
                        loadingDialog.dismiss();
                        ToastUtils.showToast(MyApplication.getContext(), getMessage());
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 支付宝支付结果处理
     */
    private Handler payHandler = new Handler() {
        // Bound to the main looper at construction, so the success and failure handling below runs
        // on the UI thread after the Alipay thread posts what=1.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResultInfo();
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" goes to the connect screen. Any other status cancels the
                    // order, and statuses other than 6001 also report the failure.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showToast(context, "支付成功");
                        navigateToConnect();
                    } else {
                        // 6001：用户取消支付
                        if (!TextUtils.equals(resultStatus, "6001")) {
                            ToastUtils.showToast(context, "支付失败");
                            reportPageEvent("1010", "error", "5", "桌面机支付失败弹层");
                        }
                        cancelOrder();
                    }
                    break;
            }
        }
    };

    private void payWithAlipay() {
        Runnable payrunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(GSOrderContorlActivity.this);
                // Blocks until the Alipay flow finishes, which is why this runs on a separate
                // thread.
                Map<String, String> result = alipay.payV2(payForm, true);
                LogUtils.info("wx", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payrunnable);
        payThread.start();
    }

    private void payWithWeChat() {
        PayReq req = new PayReq();
        req.appId = wxPayment.getAppid();//AppId
        req.partnerId = wxPayment.getPartnerid();//商家号
        req.prepayId = wxPayment.getPrepayid();//预支付订单
        req.nonceStr = wxPayment.getNoncestr();//随机串
        req.timeStamp = wxPayment.getTimestamp();//时间戳
        req.packageValue = wxPayment.getNewPackage();//商家根据财付通文档填写的数据和签名
        req.sign = wxPayment.getPaySign();//签名
        // 检查已安装微信是否支持支付接口
        if (wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
            // The result does not return here; it comes back through the registered broadcast
            // receiver.
            sendWxPayRequest(req);
        } else {
            loadingDialog.dismiss();
            ToastUtils.showToast(context, "您的手机暂不支持微信支付");
        }
    }

    /**
     * sendReq is issued from a new background thread.
     */
    private void sendWxPayRequest(final PayReq request) {
        Runnable payrunnable = new Runnable() {
            @Override
            public void run() {
                wxApi.sendReq(request);
            }
        };
        Thread payThread = new Thread(payrunnable);
        payThread.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving this screen with Back also disconnects the shared charge helper held by the
        // application instance.
        MyApplication.getInstance().chargeHelper.disconnect();
    }
}
