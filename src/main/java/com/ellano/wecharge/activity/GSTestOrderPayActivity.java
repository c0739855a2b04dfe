/*
 * Test screen that places a fixed order through "order/app/place" and then starts payment with the
 * data returned. A tap on the create-order button sends hard-coded parameters, and depending on
 * the branch taken the response is read as WeChat or Alipay pay info, kept in a field and used to
 * start that payment. Alipay's payV2 runs on a new thread and posts its result map to payHandler,
 * which shows success only for status "9000". WeChat payment builds a PayReq from the response and
 * sends it on a new thread when the installed app supports payments.
 */
package com.ellano.wecharge.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ellano.wecharge.Entity.GSAliPayInfo;
import com.ellano.wecharge.Entity.GSWxPayInfo;
import com.ellano.wecharge.Entity.GSWxPayMent;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.pay.PayResult;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

public class GSTestOrderPayActivity extends BaseActivity implements View.OnClickListener {

    private Button createOrderButton;
    private Button payButton;

    private TextView statusText;

    private IWXAPI wxApi;
    private GSWxPayInfo wxPayInfo;
    private GSAliPayInfo aliPayInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_orderpay);

        bindViews();

        wxApi = WXAPIFactory.createWXAPI(this, null);
        // The app id is registered with the WeChat API here, before any payment request can be
        // sent.
        wxApi.registerApp("WECHAT_APP_ID");
    }

    @Override
    public void onClick(View v) {
        // Only the create-order id leads to any work; every other id, including the pay button
        // registered in bindViews, is ignored.
        switch (v.getId()) {
            case R.id.btn_create_order:
                createOrder();
                break;
        }
    }

    private void bindViews() {
        createOrderButton = (Button) findViewById(R.id.btn_create_order);
        payButton = (Button) findViewById(R.id.btn_order_pay);

        statusText = (TextView) findViewById(R.id.tv_orderstatus);

        createOrderButton.setOnClickListener(this);
        payButton.setOnClickListener(this);

    }

    /**
     * Sends fixed test values for device address, shop, connection type, payment type 2 and price
     * id. Both onError handlers are empty, so a failed request leaves statusText unchanged.
     */
    public void createOrder() {
        RequestParams params = new RequestParams();
        params.put("mac_address", "020000000001");
        params.put("shop_id", "4891");
        params.put("connect_type", "0");
        params.put("payment_type", "2");
        params.put("price_id", "23");
        if ("2".equals("1")) {
            ApiClient.sendRequest(MyApplication.getAppContext(), params, "order/app/place", new JsonCallback<GSWxPayInfo>(new ResponseParser()) {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                }

                /**
                 * 接收数据
                 */
                @Override
                public void onSuccess(GSWxPayInfo response, int id) {
                    // Stored before the success check, because payWithWeChat reads the payment
                    // from this field rather than from a parameter.
                    GSTestOrderPayActivity.this.wxPayInfo = response;
                    if (isSuccess()) {
                        statusText.setText("创建订单成功");
                        LogUtils.info("wx", ">>did wxPay>>" + wxPayInfo.getPayment().getNewPackage());
                        payWithWeChat();
                    } else {
                        Toast.makeText(GSTestOrderPayActivity.this, getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                /**
                 * 获取数据失败
                 */
                @Override
                public void onError(Call call, Exception e, int id) {

                }
            });
        } else if ("2".equals("2")) {
            ApiClient.sendRequest(MyApplication.getAppContext(), params, "order/app/place", new JsonCallback<GSAliPayInfo>(new ResponseParser()) {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                }

                /**
                 * 接收数据
                 */
                @Override
                public void onSuccess(GSAliPayInfo response, int id) {
                    // Stored before the success check, because payWithAliPay reads the payment
                    // string from this field.
                    GSTestOrderPayActivity.this.aliPayInfo = response;
                    if (isSuccess()) {
                        statusText.setText("创建订单成功");
                        LogUtils.info("wx", ">>did goAliPay>>");
                        payWithAliPay();
                    } else {
                        Toast.makeText(GSTestOrderPayActivity.this, getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                /**
                 * 获取数据失败
                 */
                @Override
                public void onError(Call call, Exception e, int id) {

                }
            });
        }
    }

    private void payWithAliPay() {
        // payV2 waits for the payment flow to end and then returns its result map, so it runs off
        // the UI thread and hands the map back as message 1.
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask aliPay = new PayTask(GSTestOrderPayActivity.this);
                // 调用支付接口
                Map<String, String> result = aliPay.payV2(aliPayInfo.getPayment(), true);
                LogUtils.info("wx", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        // 新建线程调起支付宝支付功能
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Uses the looper of the thread that constructs the activity, so the toasts run there; only
     * message 1 is handled.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResultInfo();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ToastUtils.showToast(context, "支付成功");
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        ToastUtils.showToast(context, "支付失败");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void payWithWeChat() {
        // The payment fields are copied one for one into the PayReq, including sign, exactly as
        // the server returned them.
        GSWxPayMent wxPayMent = wxPayInfo.getPayment();
        final PayReq request = new PayReq();
        request.appId = wxPayMent.getAppid();
        request.partnerId = wxPayMent.getPartnerid();
        request.prepayId = wxPayMent.getPrepayid();
        request.packageValue = wxPayMent.getNewPackage();
        request.nonceStr = wxPayMent.getNoncestr();
        request.timeStamp = wxPayMent.getTimestamp();
        request.sign = wxPayMent.getPaySign();

        // Compares the API level the installed WeChat app supports with the minimum needed for
        // payment; below it, a toast is shown and nothing is sent.
        if (wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
            sendWxRequest(request);
        } else {
            ToastUtils.showToast(context, "您的手机暂不支持微信支付");
        }
    }

    /**
     * Sends the request from a new thread; sendReq hands it to the WeChat app, and no payment
     * result comes back through this method.
     */
    private void sendWxRequest(final PayReq req) {
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                wxApi.sendReq(req);
            }
        };
        // 新建线程调起微信支付功能
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
