/*
 * Shows a looping loading animation while it asks the server for the connect type of the device
 * whose mac was given to newInstance, then decides whether the Bluetooth path is needed.
 * onCreateView initializes Fresco before inflating, and initViews binds the views, starts the gif
 * and sends the request right away. A successful reply is stored globally; the Bluetooth type, or
 * the 2G type with no network, goes on to a location permission check. Once the permissions are
 * held, a Bluetooth state check asks the host activity to reconnect its service. The host is cast
 * to GSConnectChargeV2Activity, so it must be that activity.
 */
package com.ellano.wecharge.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSDeviceTypeEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSBlueToothCloseActivity;
import com.ellano.wecharge.activity.GSConnectChargeV2Activity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseFragment;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.NetworkUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import okhttp3.Call;
import okhttp3.Request;

public class ConnectLoadingFragment extends BaseFragment {

    private SimpleDraweeView loadingImage;
    private TextView tipText;
    private TextView scanAgainText;
    /**
     * Set only through newInstance; requestDeviceType sends it as mac_address.
     */
    private String macAddress;
    private GSDeviceTypeEntity deviceType;
    /**
     * Request code passed to CommonUtils.requestPermissions when location permissions are missing.
     */
    public int requestCode = 121;

    public static ConnectLoadingFragment newInstance(String mac){
        ConnectLoadingFragment fragment = new ConnectLoadingFragment();
        fragment.macAddress = mac;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 初始化Fresco,才能加载gif文件,显示动画
        Fresco.initialize(activity);
        rootView = inflater.inflate(R.layout.fragment_connect_charge_loading1, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        loadingImage = (SimpleDraweeView) rootView.findViewById(R.id.loading_one_draweeview);
        tipText = (TextView) rootView.findViewById(R.id.loadingOne_tip);
        scanAgainText = (TextView) rootView.findViewById(R.id.loading_again_scan_tv);

        Uri uri = Uri.parse("asset://com.ellano.wecharge/loading1.gif");
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                //设置循环播放
                .setAutoPlayAnimations(true)
                .setUri(uri)
                .build();
        loadingImage.setController(controller);
        // Fresco's aspect ratio is width divided by height, so a view 800 px wide is laid out 20
        // px tall.
        loadingImage.setAspectRatio(40.0f);
        // The request starts as soon as the views are bound, so the callbacks can write to
        // tipText.
        requestDeviceType();
    }

    /**
     * 请求服务器，接口：device/connect/type
     */
    public void requestDeviceType() {
        RequestParams params = new RequestParams();
        params.put("mac_address", macAddress);
        ApiClient.sendRequest(activity, params, "device/connect/type", new JsonCallback<GSDeviceTypeEntity>(new ResponseParser()) {
            @Override
            public void onError(Call call, Exception ex, int id) {
                // The failure is told on the loading page.
                tipText.setText(getMessage());
            }

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);

            }

            @Override
            public void onResponse(GSDeviceTypeEntity res, int id) {
                if (isSuccess()) {
                    deviceType = res;
                    // The connect type is kept in AppConfig.connectType. H5OrderFragment reads the
                    // same field to choose its page ids and device_type.
                    AppConfig.connectType = deviceType.getConnect_type();
                    if(AppConfig.connectType == AppConfig.connectTypeBluetooth){
                        LogUtils.info("wangxin", "type=0   蓝牙连接");
                        requestLocationPermission();
                    }else if (AppConfig.connectType == AppConfig.connectType2G){
                        // With a network available, the 2G type only logs; no permission or
                        // Bluetooth step follows.
                        if(NetworkUtils.isNetworkAvailable(activity)) {
                            LogUtils.info("fxg", "type=1 2G");
                        }
                        else {
                            LogUtils.info("wangxin", "type=1 2G蓝牙");
                            requestLocationPermission();
                        }
                    }
                } else {
                    tipText.setText(getMessage());
                }
            }
        });
    }


    private void requestLocationPermission(){
        // Both permissions must be held to skip the request; missing either one triggers the
        // request.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,  Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};
        LogUtils.info("wangxin", ">>did permisson>>");
        // When permissions are requested, checkBluetoothState is not called from here.
        if (!CommonUtils.hasPermissions(activity, permissions)){
            CommonUtils.requestPermissions(activity,permissions, requestCode);
        } else {
            checkBluetoothState();
        }
    }

    /**
     * 检测蓝牙是否打开
     */
    private void checkBluetoothState(){
         ((GSConnectChargeV2Activity)activity).reconnectService();
        // reconnectService has already been asked for once above, whatever the Bluetooth state.
        if(MyApplication.getInstance().chargeHelper.isBluetoothEnabled()){//蓝牙打开
            LogUtils.info("wangxin", "蓝牙开启");
        }else{//蓝牙关闭
            LogUtils.info("wangxin", "蓝牙关闭");
            // If enabling succeeds, a second reconnect is posted 5000 ms later so the adapter has
            // time to come up; if it fails, the Bluetooth-closed screen opens and this activity
            // finishes.
            if(MyApplication.getInstance().chargeHelper.enableBluetooth()){
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        ((GSConnectChargeV2Activity)activity).reconnectService();
                    }
                }, 5000);
            }else{
                startActivity(new Intent(activity, GSBlueToothCloseActivity.class));
                activity.finish();
            }
        }
    }

}
