/*
 * Runs a one-operation-at-a-time state machine over a single GATT link. connectDevice scans for
 * and connects to the current device. After that, readDeviceData, startCharge and stopCharge each
 * set step and issue one read or write, and the GATT read and write callbacks go to onRead and
 * onWritten, which choose the next operation by step. Starting is a chain: key-request write,
 * challenge read, server verification, command write, then a confirming state read. Any failed or
 * unstartable operation sets step back to none, ending the chain with no callback, and results are
 * posted to the main thread.
 */
package com.ellano.wecharge.basecharge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ellano.wecharge.Entity.GSDataEntity;
import com.ellano.wecharge.activity.DeviceData;
import com.ellano.wecharge.fastble.BleManager;
import com.ellano.wecharge.fastble.connect.GattCallback;
import com.ellano.wecharge.fastble.data.ScanResult;
import com.ellano.wecharge.fastble.exception.BleException;
import com.ellano.wecharge.fastble.utils.HexUtil;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.LogUtils;
import com.google.gson.Gson;

import java.util.UUID;

import okhttp3.Call;

/**
 * Drives the charger of the current device (AppConfig.macAddress, its MAC without colons) over BLE.
 * All callbacks (ChargeListener, ChargeCallback, ChargeCommand) arrive on the main thread.
 *
 * The charger's GATT protocol. Service f000ffc0-dd84-ed9c-7bfe-8121e9b75f97, characteristics
 * ffc7 (f000ffc7-…, write) and ffc6 (f000ffc6-…, read and write), writes with response:
 * - State: a read of ffc6 gives 3 bytes. Byte 0 is the status, which DeviceData.getStatus()
 *   shows as two hex digits: 0x00 idle (the app then starts a discharge), 0x01 discharging (the
 *   app shows the countdown), 0x02 in use (the app shows charging_tip), 0x80 battery very low.
 *   Bytes 1-2 are the minutes of discharge left, unsigned big-endian (0 when not discharging);
 *   DeviceData.getMinutesLeft() gives them as a decimal string.
 * - Start: write 0x01 and 16 zero bytes to ffc7 (key request). The next read of ffc6 gives the
 *   charger's challenge (any length) instead of the state. The app posts its hex with
 *   mac_address and minute to ApiClient.keyVerifyUrl; the reply
 *   {"code":200,"message":"","data":{"data":"<command hex>"}} carries the signed command, which
 *   the app writes to ffc6 as it is. A charger that accepts it discharges for that many minutes.
 *   The app then reads the state: status 0x01 is the confirmation.
 * - Stop: write 0x02 and 16 zero bytes to ffc7; the charger stops discharging.
 */
public class ChargeHelper {
    private static final String TAG = "ChargeHelper";
    /**
     * Service and characteristic UUIDs of the protocol above; KEY is only written, while DATA is
     * both read and written.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("f000ffc0-dd84-ed9c-7bfe-8121e9b75f97");
    private static final UUID KEY_UUID = UUID.fromString("f000ffc7-dd84-ed9c-7bfe-8121e9b75f97");
    private static final UUID DATA_UUID = UUID.fromString("f000ffc6-dd84-ed9c-7bfe-8121e9b75f97");

    /**
     * Which operation is in flight, so the shared read and write callbacks know what the bytes
     * mean; STEP_NONE means nothing is pending.
     */
    private static final int STEP_NONE = 0;
    private static final int STEP_READ_STATE = 1;
    private static final int STEP_KEY_REQUEST = 2;
    private static final int STEP_READ_CHALLENGE = 3;
    private static final int STEP_WRITE_COMMAND = 4;
    private static final int STEP_CONFIRM = 5;
    private static final int STEP_STOP = 6;

    private Context context;
    private BleManager bleManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /**
     * True only after service discovery found the charger service; characteristic() refuses every
     * read and write while it is false.
     */
    private boolean connected;
    /**
     * Set from every state read (status 0x01) and cleared when a stop write completes.
     */
    private boolean charging;
    /**
     * Volatile because it is written from GATT callbacks and from network callbacks; this makes
     * each write visible but does not make check-then-set sequences atomic.
     */
    private volatile int step = STEP_NONE;
    /**
     * Minutes of the pending start, sent to the server as the minute parameter.
     */
    private int chargeMinutes;

    /**
     * Long-lived connection listener; after a successful connect it is also told of drops.
     */
    private ChargeListener listener;
    /**
     * Long-lived state listener, told of every state read after the per-call callback.
     */
    private ChargeCallback chargeCallback;
    /**
     * Callback for the readDeviceData in flight; a second call before the read returns replaces
     * it.
     */
    private ChargeCallback pendingCallback;
    /**
     * Command of the start in flight, called once on confirmation and then cleared.
     */
    private ChargeCommand pendingCommand;

    /**
     * Only stores the context; the BleManager is created later by init.
     */
    public ChargeHelper(Context context) {
        this.context = context;
    }

    /**
     * Replaces the context used for BLE and network requests, and builds a fresh BleManager.
     */
    public void init(Context context) {
        this.context = context;
        bleManager = new BleManager(context);
        bleManager.init();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when switching on has started; the adapter is on some seconds later.
     */
    public boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false when there is no adapter or enable() fails at once; true does not mean the
        // adapter is already on.
        return adapter != null && adapter.enable();
    }

    /**
     * Scans for the current device, connects and discovers its services.
     */
    public void connectDevice(final ChargeListener chargeListener) {
        // Drops any previous link first, which also resets step, so a new connection never
        // inherits a half-finished operation.
        disconnect();
        if (bleManager == null) {
            init(context);
        }
        // A MAC shorter than 12 characters gives null, and the connect fails at once, still
        // reported through the main thread.
        String mac = formatMac(AppConfig.macAddress);
        LogUtils.info(TAG, "connectDevice " + mac);
        if (mac == null) {
            notifyConnect(chargeListener, false);
            return;
        }
        bleManager.scanAndConnect(mac, 5000, false, new GattCallback() {
            @Override
            public void onFoundDevice(ScanResult result) {
                LogUtils.info(TAG, "found " + result.getDevice().getAddress());
            }

            @Override
            public void onConnecting(BluetoothGatt bluetoothGatt, int status) {
                // Kept early, but characteristic() still refuses to use it until connected is set.
                gatt = bluetoothGatt;
            }

            @Override
            public void onConnectError(BleException e) {
                LogUtils.warn(TAG, "connect error: " + e.getMessage());
                notifyConnect(chargeListener, false);
            }

            @Override
            public void onConnectSuccess(BluetoothGatt bluetoothGatt, int status) {
                gatt = bluetoothGatt;
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                // Success also requires the charger service, so a device that matches the MAC but
                // lacks the service is dropped and reported as a failure.
                if (status == BluetoothGatt.GATT_SUCCESS && bluetoothGatt.getService(SERVICE_UUID) != null) {
                    gatt = bluetoothGatt;
                    connected = true;
                    notifyConnect(chargeListener, true);
                } else {
                    LogUtils.warn(TAG, "service not found, status " + status);
                    disconnect();
                    notifyConnect(chargeListener, false);
                }
            }

            @Override
            public void onDisconnect(BluetoothGatt bluetoothGatt, int status, BleException e) {
                LogUtils.warn(TAG, "disconnected: " + e.getMessage());
                // A drop after a successful connect is reported only to the long-lived listener; a
                // drop while connecting also fails the caller's listener.
                boolean wasConnected = connected;
                connected = false;
                gatt = null;
                // Resetting step makes any later stray read or write callback fall through to the
                // default case.
                step = STEP_NONE;
                notifyConnect(wasConnected ? null : chargeListener, false);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtils.warn(TAG, "read failed, step " + step + " status " + status);
                    // A failed read ends whatever chain was running, and no callback is called for
                    // it.
                    step = STEP_NONE;
                    return;
                }
                onRead(characteristic.getValue());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtils.warn(TAG, "write failed, step " + step + " status " + status);
                    step = STEP_NONE;
                    return;
                }
                onWritten();
            }
        });
    }

    /**
     * Reads the charger's state into DeviceData.
     */
    public void readDeviceData(ChargeCallback callback) {
        // The callback stays in a field until onRead consumes it in STEP_READ_STATE; if the read
        // cannot start, step returns to none and the callback is not called.
        pendingCallback = callback;
        step = STEP_READ_STATE;
        read();
    }

    /**
     * Starts a discharge of minutes whole minutes through the server-signed key exchange, connecting
     * to the current device first when not connected (a failed connect reaches the listener).
     */
    public void startCharge(final int minutes, final ChargeCommand command) {
        // When not connected, connects first and calls itself again from the listener's onSuccess;
        // by then connected is true.
        if (!connected) {
            connectDevice(new ChargeListener() {
                @Override
                public void onSuccess() {
                    startCharge(minutes, command);
                }
            });
            return;
        }
        // Stored before the write because the confirmation arrives later in onRead, and verifyKey
        // reads the minutes.
        pendingCommand = command;
        chargeMinutes = minutes;
        step = STEP_KEY_REQUEST;
        // Key-request opcode followed by 16 zero bytes (17 bytes in all), written to ffc7;
        // onWritten then reads the challenge.
        write(KEY_UUID, HexUtil.hexStringToBytes("0100000000000000000000000000000000"));
    }

    public void stopCharge() {
        // No connection check here: with no link, write finds no characteristic and step returns
        // to none, and charging is cleared only when the write completes.
        step = STEP_STOP;
        write(KEY_UUID, HexUtil.hexStringToBytes("0200000000000000000000000000000000"));
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setListener(ChargeListener listener) {
        this.listener = listener;
    }

    public void setChargeCallback(ChargeCallback callback) {
        this.chargeCallback = callback;
    }

    /**
     * Drops the link; does nothing when not connected.
     */
    public void disconnect() {
        // Local state is cleared before closing, so callbacks arriving during close see no link
        // and no pending step.
        connected = false;
        gatt = null;
        step = STEP_NONE;
        if (bleManager != null) {
            bleManager.close();
        }
    }

    private void onRead(byte[] value) {
        switch (step) {
            case STEP_READ_STATE: {
                // Cleared first so a second read result cannot be taken as a state read again.
                step = STEP_NONE;
                final DeviceData data = toDeviceData(value);
                // Captured and cleared on this thread; the posted runnable uses the local copy, so
                // a new readDeviceData can set its own callback in the meantime.
                final ChargeCallback callback = pendingCallback;
                pendingCallback = null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // Per-call callback first, then the long-lived one; both get the same
                            // DeviceData object.
                            callback.onDeviceData(data);
                        }
                        if (chargeCallback != null) {
                            chargeCallback.onDeviceData(data);
                        }
                    }
                });
                break;
            }
            case STEP_READ_CHALLENGE:
                // Step stays STEP_READ_CHALLENGE while the server request runs; verifyKey changes
                // it when the reply arrives.
                verifyKey(HexUtil.formatHexString(value));
                break;
            case STEP_CONFIRM: {
                step = STEP_NONE;
                // toDeviceData also updates charging from this read.
                DeviceData data = toDeviceData(value);
                LogUtils.info(TAG, "state after command: " + data.getStatus());
                // Only status "01" (discharging) calls the command; any other status just ends the
                // chain.
                if ("01".equals(data.getStatus())) {
                    final ChargeCommand command = pendingCommand;
                    pendingCommand = null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (command != null) {
                                command.onSuccess();
                            }
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    private void onWritten() {
        switch (step) {
            case STEP_KEY_REQUEST:
                // The key request was accepted, so the next read of ffc6 returns the challenge
                // rather than the state.
                step = STEP_READ_CHALLENGE;
                read();
                break;
            case STEP_WRITE_COMMAND:
                // After the signed command, the next read returns the state, which serves as
                // confirmation.
                step = STEP_CONFIRM;
                read();
                break;
            case STEP_STOP:
                step = STEP_NONE;
                // charging is cleared once the stop write completes, without reading the state
                // back.
                charging = false;
                break;
            default:
                break;
        }
    }

    /**
     * Sends the challenge to the key-verify URL and writes the signed command back to ffc6.
     */
    private void verifyKey(final String challenge) {
        // Posted to the main thread, so the request is built and sent there and the GATT callback
        // returns at once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("data", challenge);
                params.put("mac_address", AppConfig.macAddress);
                // The minutes saved by startCharge; the server signs a command for this duration.
                params.put("minute", String.valueOf(chargeMinutes));
                ApiClient.sendRequest(context, params, ApiClient.keyVerifyUrl, new JsonCallback<String>(new ResponseParser()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.warn(TAG, "key verify failed: " + e);
                        step = STEP_NONE;
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // A reply the callback does not report as success ends the chain without
                        // writing anything.
                        if (!isSuccess()) {
                            LogUtils.warn(TAG, "key verify refused: " + getMessage());
                            step = STEP_NONE;
                            return;
                        }
                        // The nested data.data string is the command hex, written to ffc6 byte for
                        // byte.
                        GSDataEntity entity = new Gson().fromJson(response, GSDataEntity.class);
                        // Set before the write so onWritten, which may run on another thread, sees
                        // STEP_WRITE_COMMAND.
                        step = STEP_WRITE_COMMAND;
                        write(DATA_UUID, HexUtil.hexStringToBytes(entity.getData().getData()));
                    }
                });
            }
        });
    }

    private void read() {
        BluetoothGattCharacteristic characteristic = characteristic(DATA_UUID);
        // Always reads ffc6. readCharacteristic returns false when the operation cannot start,
        // e.g. another GATT operation is pending, and step is then reset so nothing waits.
        if (characteristic == null || !gatt.readCharacteristic(characteristic)) {
            LogUtils.warn(TAG, "read not started, step " + step);
            step = STEP_NONE;
        }
    }

    private void write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        // With no link or no such characteristic, the chain ends here.
        if (characteristic == null) {
            LogUtils.warn(TAG, "write not started, step " + step);
            step = STEP_NONE;
            return;
        }
        // setValue has to come before writeCharacteristic, which sends the characteristic's
        // current value.
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            LogUtils.warn(TAG, "write not started, step " + step);
            step = STEP_NONE;
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        // The connected check keeps a gatt seen only during connecting from being used.
        if (gatt == null || !connected) {
            return null;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private DeviceData toDeviceData(byte[] value) {
        DeviceData data = new DeviceData();
        // Null or short values are replaced by three zero bytes, which read as status "00" and "0"
        // minutes left.
        if (value == null || value.length < 3) {
            LogUtils.warn(TAG, "bad state value: " + HexUtil.formatHexString(value));
            value = new byte[3];
        }
        // & 0xff turns the signed byte into 0-255, so 0x80 gives "80"; without it, %02x of -128
        // would give "ffffff80".
        data.setStatus(String.format("%02x", value[0] & 0xff));
        // Big-endian minutes: bytes 0x01 0x2C give (1 << 8) | 44 = 300.
        data.setMinutesLeft(String.valueOf(((value[1] & 0xff) << 8) | (value[2] & 0xff)));
        // Compares the raw byte, so only status 0x01 counts as charging.
        charging = value[0] == 0x01;
        return data;
    }

    private void notifyConnect(final ChargeListener chargeListener, final boolean success) {
        // Always posted, so listeners run on the main thread even when called from a GATT callback
        // or directly from connectDevice.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (chargeListener != null) {
                    if (success) {
                        chargeListener.onSuccess();
                    } else {
                        chargeListener.onFail();
                    }
                }
                // The long-lived listener is skipped when it is the same object as the per-call
                // one, so it is not told twice.
                if (listener != null && listener != chargeListener) {
                    if (success) {
                        listener.onSuccess();
                    } else {
                        listener.onFail();
                    }
                }
            }
        });
    }

    /**
     * "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF", as BluetoothDevice.getAddress() writes it.
     */
    private static String formatMac(String mac) {
        // Shorter than 12 characters gives null; longer strings are still cut into pairs, and a
        // trailing odd character is dropped.
        if (mac == null || mac.length() < 12) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 2 <= mac.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // E.g. "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
            sb.append(mac.substring(i, i + 2).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * The charger's state, read with readDeviceData.
     */
    public static class ChargeCallback {

        /**
         * No-op default; override to receive each state read on the main thread.
         */
        public void onDeviceData(DeviceData data) {
        }
    }
}
