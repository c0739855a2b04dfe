/*
 * Connects the phone to one charging device over Bluetooth LE and runs a charge countdown once the
 * device accepts a command obtained from the server. Control runs in a chain: location permission,
 * then binding BluetoothService, which scans. The scan results are matched against the macAddress
 * extra, and the match is connected with a GATT client. After service discovery a fixed value is
 * written to characteristic ffc7, ffc6 is read, its value is sent to keyVerifyUrl, and the hex
 * data in the reply is written back to ffc6. The keyWritten flag tells the shared
 * onCharacteristicWrite which write completed, so the second one swaps the loading layout for the
 * countdown ring, whose end shows the finish layout.
 */
package com.ellano.wecharge.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellano.wecharge.Entity.GSDataEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.basecharge.ChargeHelper;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.HttpGetRequest;
import com.ellano.wecharge.fastble.data.ScanResult;
import com.ellano.wecharge.fastble.utils.HexUtil;
import com.ellano.wecharge.service.BluetoothService;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.view.DragCircleProgress;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GSConnectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Default adapter taken in initViews; it is null on hardware without Bluetooth, which makes
     * isBluetoothEnabled and connectDevice return false.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroy unbinds only while
     * it is non-null.
     */
    private BluetoothService bluetoothService;
    /**
     * The single live GATT client: connectDevice closes any previous one before creating the next,
     * a disconnect closes and nulls it, and onDestroy closes whatever is left.
     */
    private BluetoothGatt bluetoothGatt;

    private ProgressDialog progressDialog;

    /**
     * Devices reported by the current scan; emptied when a scan starts and searched by
     * findScannedDevice when it ends.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<>();
    /**
     * Target address from the intent in colon-free form; findScannedDevice compares it with
     * scanned addresses after their colons are removed, and it is also sent to the server as
     * mac_address.
     */
    private String macAddress;
    /**
     * Colon-separated address of the matched device, the form getRemoteDevice expects.
     */
    private String deviceAddress;

    /**
     * False until the server's command has been set on ffc6; onCharacteristicWrite reads ffc6
     * while it is false and starts the countdown once it is true. It is not reset in this class,
     * so after it is set every successful write starts the countdown.
     */
    private boolean keyWritten;

    private SimpleDraweeView loadingView;
    /**
     * Holds the loading animation; hidden when the countdown starts.
     */
    private RelativeLayout connectLayout;
    private DragCircleProgress circleProgress;
    /**
     * Shown by the ring's onFinish in place of the ring.
     */
    private LinearLayout finishLayout;

    private ChargeHelper chargeHelper;

    //充电时间
    private int chargeTime;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the layout, because the layout
        // holds a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_any_scan);

        // Defaults to 30 * 60 = 1800 when the extra is absent. The same number is later passed to
        // circleProgress.startCountdown.
        chargeTime = getIntent().getIntExtra("chargeTime", 30 * 60);
        macAddress = getIntent().getStringExtra("macAddress");

        initViews();
        // Everything after this, from scanning to the countdown, starts from the permission
        // result.
        requestLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothService != null) {
            unbindBluetoothService();
        }
        // The GATT client is released with the screen.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown ring is stopped whenever the screen is paused.
        circleProgress.stop();
    }

    /**
     * Looks up the views, prepares the self-playing loading GIF from assets, takes the default
     * Bluetooth adapter and registers the ring's listener; onCreate runs it before any Bluetooth
     * work so the later callbacks find these fields set.
     */
    private void initViews() {
        loadingView = findViewById(R.id.loading_draweeview);
        connectLayout = findViewById(R.id.connect_layout);
        circleProgress = findViewById(R.id.charge_loading);
        finishLayout = findViewById(R.id.charge_finish_layout);

        progressDialog = new ProgressDialog(this);

        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setUri(Uri.parse("asset://com.ellano.wecharge/loading1.gif"))
                .build();
        loadingView.setController(draweeController);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Only the end of the ring's run is acted on: onFinish replaces the ring with the finish
        // layout, while onCountdownComplete is left empty.
        circleProgress.setOnCountDownListener(new DragCircleProgress.CountDownListener() {
            @Override
            public void onCountdownComplete(DragCircleProgress dragCircleProgress, long useTime, boolean isSuccess) {
            }

            @Override
            public void onFinish(DragCircleProgress dragCircleProgress) {
                dragCircleProgress.setVisibility(View.GONE);
                finishLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Handles only request code 12; each granted permission goes to handlePermissionGranted, and a
     * denied one leaves the screen on its loading animation with nothing further started.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 12: {
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            handlePermissionGranted(permissions[i]);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Request location permission
     */
    private void requestLocationPermission() {
        // Fine location is the only permission asked for; an already granted one is handled at
        // once, and the rest are requested together with permissionRequestCode so the result comes
        // back through onRequestPermissionsResult.
        String[] permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        List<String> requestPermissionList = new ArrayList<>();
        for (String permission : permissionArray) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                handlePermissionGranted(permission);
            } else {
                requestPermissionList.add(permission);
            }
        }
        if (!requestPermissionList.isEmpty()) {
            requestPermissions(requestPermissionList.toArray(new String[requestPermissionList.size()]),
                    permissionRequestCode);
        }
    }

    /**
     * Process the works according to permissions
     *
     * @param permission permission name
     */
    private void handlePermissionGranted(String permission) {
        // Only ACCESS_FINE_LOCATION leads anywhere; other names fall through to the empty default.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION: {
                chargeHelper = new ChargeHelper(this);
                // With Bluetooth already on, binding and scanning start at once.
                if (isBluetoothEnabled()) {
                    onMacReady(macAddress);
                } else {
                    // enable() only begins turning the adapter on, so binding is put off by 5000
                    // ms on a Handler for this thread to let the adapter come up before the
                    // service scans.
                    enableBluetooth();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onMacReady(macAddress);
                        }
                    }, 1000 * 5);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Called once the MAC address is available; binds BluetoothService, which then scans.
     *
     * @param macAddress the MAC address of the bluetooth device
     */
    public void onMacReady(String macAddress) {
        // BIND_AUTO_CREATE creates BluetoothService if it is not running; the scan itself starts
        // in serviceConnection.onServiceConnected.
        bindService(new Intent(this, BluetoothService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Collects one scan's devices and, when the scan ends, connects to the one matching
     * macAddress; if none matches, nothing further happens and the screen stays on the loading
     * view.
     */
    private BluetoothService.ScanListener scanCallback = new BluetoothService.ScanListener() {
        @Override
        public void onScanStarted() {
            scanResults.clear();
        }

        @Override
        public void onDeviceFound(ScanResult device) {
            scanResults.add(device);
        }

        @Override
        public void onScanFinished() {
            if (findScannedDevice()) {
                if (deviceAddress != null) {
                    // Bluetooth is checked again because it may have been turned off during the
                    // scan; when it is off, the user is told, enabling is begun, and the connect
                    // is attempted straight away.
                    if (isBluetoothEnabled()) {
                        connectDevice(deviceAddress);
                    } else {
                        Toast.makeText(GSConnectActivity.this, "请打开蓝牙", Toast.LENGTH_SHORT).show();
                        enableBluetooth();

                        connectDevice(deviceAddress);
                    }
                }
            }
        }
    };


    /**
     * Returns true on the first scanned device whose address, with colons removed, equals
     * macAddress exactly, and stores that device's colon form in deviceAddress. For example a
     * scanned A1:B2:C3:D4:E5:F6 becomes A1B2C3D4E5F6 and matches that extra; the comparison is
     * case-sensitive, so a lower-case extra would not match. An empty list returns false and
     * leaves deviceAddress unchanged.
     */
    public boolean findScannedDevice() {
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult device = scanResults.get(i);
            String address = device.getDevice().getAddress().replace(":", "");

            if (address.equals(macAddress)) {
                deviceAddress = device.getDevice().getAddress();

                return true;
            }
        }
        return false;
    }


    /**
     * Returns false without connecting when there is no adapter or no address; getRemoteDevice
     * throws IllegalArgumentException for an address that is not colon-separated upper-case hex.
     * Otherwise it closes any earlier client so at most one is held, opens a new one with
     * autoConnect false for a single direct attempt, and returns true once the attempt has
     * started; the outcome arrives in gattCallback.
     */
    public boolean connectDevice(String address) {
        if (bluetoothAdapter == null || address == null) {
            LogUtils.warn("GSMainActivity", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.warn("GSMainActivity", "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.

        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        LogUtils.debug("ç", "Trying to create a new connection.");

        return true;
    }

    /**
     * Also false when the device has no Bluetooth adapter.
     */
    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Static and independent of the activity's adapter field; it returns whether turning on was
     * started, not whether the adapter is on yet, and false when there is no adapter.
     */
    public static boolean enableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.enable();
        }
        return false;
    }

    /**
     * GATT callbacks arrive on a Binder thread, not the UI thread, which is why view changes below
     * go through runOnUiThread. The steps chain through these callbacks: connect, discover, write
     * ffc7, read ffc6, server request, write ffc6, countdown.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            LogUtils.info("GSMainActivity", "oldStatus=" + status + " NewStates=" + newState);
            // status carries the operation status; a state change reported with a non-success
            // status is ignored, except a disconnect, which always releases the client.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A successful connection starts service discovery, whose result comes to
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LogUtils.info("GSMainActivity", "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    LogUtils.info("GSMainActivity", "Attempting to start service discovery:" + bluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    // Closing here frees the client; nulling the field keeps onDestroy and
                    // connectDevice from closing it a second time.
                    bluetoothGatt.close();
                    bluetoothGatt = null;

                    LogUtils.info("GSMainActivity", "Disconnected from GATT server.");
                }
            }

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Only a successful discovery starts the exchange; otherwise the result is just
            // logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                LogUtils.warn("GSMainActivity", "onServicesDiscovered received: " + status);

                // The charge service and its ffc7 characteristic are found by fixed UUIDs.
                BluetoothGattService chargeService = gatt.getService(UUID.fromString("f000ffc0-dd84-ed9c-7bfe-8121e9b75f97"));
                BluetoothGattCharacteristic characteristic = chargeService.getCharacteristic(UUID.fromString("f000ffc7-dd84-ed9c-7bfe-8121e9b75f97"));

                // Because keyWritten is still false, this write's success is what triggers the
                // read of ffc6 in onCharacteristicWrite.
                characteristic.setValue(HexUtil.hexStringToBytes("0100000000000000000000000000000000"));
                gatt.writeCharacteristic(characteristic);

            } else if (bluetoothGatt.getDevice().getUuids() == null) {
                LogUtils.warn("GSMainActivity", "onServicesDiscovered received: " + status);
            }

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic lightChar, int status) {
            LogUtils.error("GSMainActivity", "OnCharacteristicRead");
            // Only a successful read goes on; its value, as hex text from HexUtil.formatHexString,
            // becomes the data parameter of the verification request.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.error("GSMainActivity", "OnCharacteristicRead success");
                LogUtils.error("GSMainActivity:", "read value:" + HexUtil.formatHexString(lightChar.getValue()));

                // The query carries the read value, the colon-free macAddress and a fixed minute
                // value of 1.
                String url = ApiClient.keyVerifyUrl + "?data=" + HexUtil.formatHexString(lightChar.getValue()) + "&mac_address=" + macAddress + "&minute=1";
                LogUtils.error("GSMainActivity", "url:" + url);

                HttpGetRequest getRequest = new HttpGetRequest();
                // The request is sent and its callback registered; the reply decides whether the
                // command write happens.
                getRequest.get(url);

                getRequest.setCallback(new HttpGetRequest.ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        GSDataEntity dataEntity = gson.fromJson(result, GSDataEntity.class);
                        // An empty body, or an error reply without data, carries no command.
                        if (dataEntity == null || dataEntity.getData() == null) {
                            onFailure();
                            return;
                        }
                        // Hex text of the command for the device, turned into bytes for ffc6.
                        String data = dataEntity.getData().getData();

                        BluetoothGattService chargeService = gatt.getService(UUID.fromString("f000ffc0-dd84-ed9c-7bfe-8121e9b75f97"));
                        BluetoothGattCharacteristic commandCharacteristic = chargeService.getCharacteristic(UUID.fromString("f000ffc6-dd84-ed9c-7bfe-8121e9b75f97"));
                        commandCharacteristic.setValue(HexUtil.hexStringToBytes(data));
                        // Set before the write, whose callback may come first on another thread:
                        // the next successful write shows the countdown instead of reading ffc6
                        // again.
                        keyWritten = true;
                        gatt.writeCharacteristic(commandCharacteristic);
                    }

                    // On failure the user is told; the loading screen stays as it is.
                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(MyApplication.getContext(), "网络连接失败，请检查网络连接后重试");
                            }
                        });
                    }
                });
            }

        }

        // Only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic lightChar) {

            LogUtils.error("GSMainActivity", "OnCharacteristicWrite");
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic lightChar, int status) {
            LogUtils.error("GSMainActivity", "OnCharacteristicWrite");
            LogUtils.error("GSMainActivity status", "status:" + status);
            // Runs after both writes. With keyWritten false it was the ffc7 write, so ffc6 is read
            // next and its value goes to the server; with keyWritten true it was the command
            // write, so the loading view gives way to the countdown. A failed write status stops
            // the chain here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.error("GSMainActivity", "OnCharacteristicWrite success");
                if (!keyWritten) {
                    BluetoothGattService chargeService = gatt.getService(UUID.fromString("f000ffc0-dd84-ed9c-7bfe-8121e9b75f97"));
                    BluetoothGattCharacteristic characteristic = chargeService.getCharacteristic(UUID.fromString("f000ffc6-dd84-ed9c-7bfe-8121e9b75f97"));
                    gatt.readCharacteristic(characteristic);
                } else {
                    progressDialog.dismiss();

                    // With the default chargeTime of 1800 the call becomes startCountdown(1800,
                    // 30); integer division drops the remainder, so 90 seconds gives a total of 1.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //关闭移动加载动画界面
                            connectLayout.setVisibility(View.GONE);
                            //打开旋转加载动画界面
                            circleProgress.setVisibility(View.VISIBLE);

                            // chargeTime is in seconds; the ring's total is in minutes.
                            circleProgress.startCountdown(chargeTime, chargeTime / 60);


                        }
                    });
                }
            }

        }

        // The descriptor, RSSI and reliable-write callbacks only log.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtils.error("GSMainActivity", "onDescriptorRead");

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogUtils.error("GSMainActivity", "onDescriptorWrite");

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtils.error("GSMainActivity", "onReadRemoteRssi");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogUtils.error("GSMainActivity", "onReliableWriteCompleted");
        }

    };

    /**
     * Unbind bluetooth service
     */
    private void unbindBluetoothService() {
        // Called only from onDestroy and only while bluetoothService is set.
        unbindService(serviceConnection);
    }

    /**
     * The service connection for bluetooth service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is cast to BluetoothService.LocalBinder, so the service must run in this
        // process. The listener is set before startScan so the scan's first events reach
        // scanCallback.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothService = ((BluetoothService.LocalBinder) service).getService();
            bluetoothService.setScanListener(scanCallback);
            bluetoothService.startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's connection is lost, not on unbindService; the reference is
            // dropped.
            bluetoothService = null;
        }
    };

}
