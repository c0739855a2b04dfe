/*
 * Hosts the charge flow's fragments and uses GSBluetoothService for the connection. onCreate reads
 * the "params" extra, builds the colon form of AppConfig.macAddress and shows
 * ConnectLoadingFragment for "connect"; the other values show nothing. The device connection
 * starts only when onRefreshPage receives the visible ConnectLoadingFragment's requestCode:
 * reconnectService binds the service the first time, and onServiceConnected registers the listener
 * and connects, while later refreshes reuse the bound service. Connection events reach the user as
 * toasts.
 */
package com.ellano.wecharge.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.base.BaseFragment;
import com.ellano.wecharge.fragment.ConnectLoadingFragment;
import com.ellano.wecharge.service.GSBluetoothService;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the fragment for the "params" extra and connects GSBluetoothService to a MAC built from
 * AppConfig.macAddress.
 */
public class GSConnectChargeV2Activity extends BaseActivity {
    /**
     * Must be present: initFragment calls equals on it, so a missing "params" extra throws.
     */
    private String chargeParams;

    private Status status = Status.Loading1;

    //当前显示fragment
    private BaseFragment baseFragment;
    //每个状态显示Fragment
    private ConnectLoadingFragment chargeFragment;

    //Mac地址
    private String macAddress;

    /**
     * Null until the first bind completes, and again after onServiceDisconnected or onDestroy;
     * reconnectService treats null as not bound.
     */
    public GSBluetoothService bluetoothService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        chargeParams = getIntent().getStringExtra("params");

        // Colon form used for connect, for example AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF; the
        // fragment is given the raw AppConfig value.
        macAddress = formatMacAddress(AppConfig.macAddress);
        initFragment();
    }

    private void initFragment() {
        // Only "connect" builds a fragment; the other values leave the container empty.
        if (chargeParams.equals("connect")) {
            status = Status.Loading1;
            chargeFragment = ConnectLoadingFragment.newInstance(AppConfig.macAddress);
            fragmentManager.beginTransaction().replace(R.id.fragment_content, chargeFragment).commit();

            formatMacAddress(AppConfig.macAddress);

        } else if (chargeParams.equals("charge")) {

        } else if (chargeParams.equals("chargeCount")) {

        } else if (chargeParams.equals("chargeFinish")) {

        }
    }

    /**
     * Bind charge service
     * <p>
     * 绑定充电服务
     */

    private void bindChargeService() {
        Intent intent = new Intent(this, GSBluetoothService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service connection for bluetooth service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is set before connect so the events of this first attempt are
            // delivered.
            bluetoothService = ((GSBluetoothService.LocalBinder) service).getService();
            bluetoothService.setConnectionListener(serviceCallback);
            bluetoothService.connect(macAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    /**
     * Listener for connection events of the bluetooth service
     */
    private GSBluetoothService.ConnectionListener serviceCallback = new GSBluetoothService.ConnectionListener() {
        @Override
        public void onScanStarted() {

        }

        @Override
        public void onDeviceFound() {

        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnectFailed() {
            Toast.makeText(GSConnectChargeV2Activity.this, "连接失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDisconnected() {
            Toast.makeText(GSConnectChargeV2Activity.this, "连接断开", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onServicesDiscovered() {
            Toast.makeText(GSConnectChargeV2Activity.this, "连接成功", Toast.LENGTH_LONG).show();
        }

    };

    /**
     * Reconnects when the visible connect fragment's request code is refreshed.
     *
     * @param refreshPage code of the page to refresh
     */
    @Override
    protected void onRefreshPage(int refreshPage) {
        super.onRefreshPage(refreshPage);

        // Acts only when the visible fragment is a ConnectLoadingFragment and the refresh code
        // equals its requestCode; any other refresh only reaches the base class.
        baseFragment = (BaseFragment) CommonUtils.getVisibleFragment(fragmentManager);
        if (baseFragment instanceof ConnectLoadingFragment) {
            if (refreshPage == ((ConnectLoadingFragment) baseFragment).requestCode) {
                reconnectService();
            }
        }
    }

    //重新连接设备
    public void reconnectService() {
        // The first call binds, and the connect then happens in onServiceConnected; later calls
        // connect on the bound service directly.
        if (bluetoothService == null) {
            bindChargeService();
        } else {
            bluetoothService.connect(macAddress);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service, and the listener that holds this screen, are let go with the screen.
        if (bluetoothService != null) {
            unbindService(serviceConnection);
            bluetoothService = null;
        }
    }

    @Override
    protected void onClearPage(int clearCode) {
        super.onClearPage(clearCode);
    }

    /**
     * 格式化Mac地址
     */

    private String formatMacAddress(String macAddress) {
        // Splits the string into two-character groups and joins them with colons. An odd length
        // drops the last character, so ABCDE gives AB:CD; an empty string gives an empty result,
        // and null throws.
        int len = macAddress.length();
        int size = len / 2;
        List<String> subStrings = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String string = macAddress.substring(i * 2, i * 2 + 2);
            subStrings.add(string);
        }
        String result = "";
        for (int i = 0; i < subStrings.size(); i++) {
            String temp = (i != subStrings.size() - 1) ? subStrings.get(i) + ":" : subStrings.get(i);
            result += temp;
        }
        return result;
    }

    /**
     * 定义连接充电的状态
     */
    public enum Status {
        /**
         * Connect stages; status starts at Loading1 and the connect branch sets Loading1 again.
         */
        Loading1, Loading2, ChargeTime
    }

}
