/*
 * Home screen that wires a set of text buttons to separate demo actions. Those actions are opening
 * the map, launching the QR scanner, jumping to the system Bluetooth settings, running Alipay and
 * WeChat payments with fixed order data, and opening the pay-result, order-result, login and
 * personal-center screens. onCreate does everything in order: it binds the views, asks for missing
 * runtime permissions, sets the Bluetooth button from the adapter state and then attaches the
 * listeners. Alipay runs on a worker thread and reports back through payHandler on the main
 * thread, while WeChat is sent straight from the click.
 */
package com.ellano.wecharge.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.pay.PayResult;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.google.zxing.activity.CaptureActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页主界面
 */
public class GSMainActivity extends BaseActivity{
    /**
     * Default Bluetooth adapter, read once in onCreate; it is null on hardware without Bluetooth,
     * which isBluetoothEnabled reports as disabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    private TextView mapButton;
    private TextView scanButton;
    private TextView bluetoothButton;
    private TextView payButton;
    private TextView wxPayButton;
    private TextView payResultButton;
    private TextView orderResultButton;
    private TextView connectBluetoothButton;
    private TextView personCenterButton;
    /**
     * Request code passed when the scanner is started for a result, so a returned scan can be
     * matched to it.
     */
    private int requestCode = 1;
    /**
     * Recreated and re-registered on every WeChat payment click rather than once in onCreate.
     */
    private IWXAPI wxApi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mapButton = (TextView) findViewById(R.id.tv_map);
        scanButton = (TextView) findViewById(R.id.tv_scan);
        bluetoothButton = (TextView) findViewById(R.id.tv_bluetooth);
        payButton = (TextView) findViewById(R.id.tv_pay);
        wxPayButton = (TextView) findViewById(R.id.tv_wxpay);
        payResultButton = (TextView) findViewById(R.id.tv_payresult);
        orderResultButton = (TextView) findViewById(R.id.tv_orderresult);
        connectBluetoothButton = (TextView) findViewById(R.id.tv_connect_bluetooth);
        personCenterButton = (TextView) findViewById(R.id.tv_personcenter);
        //获取蓝牙适配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Permissions are requested before the Bluetooth check, but the button setup below does
        // not wait for the user's answer.
        checkPermissions();
        // The label and clickability are chosen from the adapter state at creation time only. The
        // same clickable value is applied again after the listener is attached further down.
        if (isBluetoothEnabled()) {
            bluetoothButton.setText("蓝牙已开启");
            bluetoothButton.setClickable(false);
        } else {
            bluetoothButton.setText("打开蓝牙");
            bluetoothButton.setClickable(true);
        }
        //地图位置
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSMainActivity.this, GSMapActivity.class);
                startActivity(intent);
            }
        });
        //扫一扫
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先检测是否打开摄像头
                if (CommonUtils.isCameraAvailable()) {
                    Intent intent = new Intent(GSMainActivity.this, CaptureActivity.class);
                    // The result comes back under requestCode (1).
                    startActivityForResult(intent, requestCode);
                }else {
                    Toast.makeText(GSMainActivity.this, "请打开此应用的摄像头权限！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //跳转手机蓝牙打开界面
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings screen instead of enabling the adapter
                // directly.
                openBluetoothSettings("blueTooth open");
            }
        });
        // Setting a click listener makes the button clickable again.
        bluetoothButton.setClickable(!isBluetoothEnabled());
        //支付宝支付
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay();
            }
        });
        //微信支付
        wxPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithWeChat();
            }
        });
        payResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSMainActivity.this, GSPayResultActivity.class);
                startActivity(intent);
            }
        });
        orderResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSMainActivity.this, GSOrderResultActivity.class);
                startActivity(intent);
            }
        });
        connectBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite the field's name, this button opens the login screen.
                Intent intent = new Intent(GSMainActivity.this, GSLoginActivity.class);
                startActivity(intent);
            }
        });
        personCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSMainActivity.this, GSPersonCenterActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * 微信支付
     */
    private void payWithWeChat(){
        // The API object is created and registered with the same app id that is placed in the
        // request below.
        wxApi = WXAPIFactory.createWXAPI(GSMainActivity.this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";//AppId
        req.partnerId = "YOUR_PARTNER_ID";//商家号
        // Every request field is a fixed string, so each click sends an identical payment request.
        req.prepayId = "wx20170901143707df588f25af0173000840";//预支付订单
        req.nonceStr = "59a900132a1fc";//随机串
        req.timeStamp = "1502181975";//时间戳
        req.packageValue = "Sign=WXPay";//商家根据财付通文档填写的数据和签名
        req.sign = "14075BB9413DD730DA31EF65BD153F2A";//签名

        // The toast appears before sendReq and regardless of whether WeChat accepts the request.
        Toast.makeText(GSMainActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
        wxApi.sendReq(req);//微信支付
    }
    /***
     *  支付宝支付
     */
    private void payWithAlipay(){
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and hands its result
        // map to payHandler instead of touching the UI itself.
        Runnable payrunnable = new Runnable(){
            @Override
            public void run() {
                PayTask alipay = new PayTask(GSMainActivity.this);
                // The whole order, including its signature, is a fixed query string passed
                // unchanged to the SDK.
                Map<String, String> result = alipay.payV2("partner=\"YOUR_ALIPAY_PARTNER_ID\"&seller_id=\"YOUR_ALIPAY_PARTNER_ID\"&out_trade_no=\"11391308330739\"&subject=\"测试商品\"&body=\"测试商品\"&total_fee=\"10.01\"&notify_url=\"http://api.shop.example/api/v1/alipay\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"&sign=\"py%2B0BqLM0fyrfnvGj6xjdf1KfuqmsK9JgqpSoVUuzqTRaW0hdcLW7nK%2FnreRE%2Fpfj7D30ZA8y%2F3k0ebO%2F2A7DQFEqaIIJkrPpLsztfp0lOFIIqbvYrIFXhd7dSlkZkx5okXnHTWH5HKudirUbYkArZ34VV3ZGCZ5GqF4C5aYjzs%3D\"&sign_type=\"RSA\"",true);
                LogUtils.info("msp",result.toString());
                Message msg = new Message();
                msg.what=1;
                msg.obj=result;
                // what=1 is the only code payHandler acts on; the result map travels in obj.
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payrunnable);
        payThread.start();
    }
    /***
     * 设置消息处理器,支付过程中的消息处理
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResultInfo();

                    String resultStatus = payResult.getResultStatus();

                    // Only the status string "9000" counts as success; every other status,
                    // including a missing one, shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(GSMainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GSMainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    /**
     * 判断蓝牙是否开启
     * */
    public boolean isBluetoothEnabled(){
        // Returns false when the adapter is null, so devices without Bluetooth see "打开蓝牙" and a
        // clickable button.
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }
    /**直接跳转到蓝牙设置*/
    private void openBluetoothSettings(String action){
        Intent intent = new Intent();
        // This action string is the one the Android Settings class exposes for the Bluetooth
        // settings screen.
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        // NEW_TASK launches settings in its own task, separate from this activity's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both catches only print the stack trace, so a device without a matching settings screen
        // leaves the user on this page without crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 检查并申请所需权限
     */
    private void checkPermissions() {
        // Runtime permission checks exist only from API 23; on older versions the manifest grants
        // apply and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }
            // All missing permissions go out in one system dialog with request code 0. Nothing is
            // requested when the list is empty.
            if (permissionsNeeded.size() > 0) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 0x00);
            }
        }
    }

    /**
     * onResume and onDestroy only delegate to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
