/*
 * Bound service that scans for one device by MAC address, connects to it over GATT through
 * BleManager and reports each stage to a ConnectionListener. Clients bind via LocalBinder, set the
 * listener, then call connect. The callback given to scanAndConnect stores the found device's name
 * and address and the discovered BluetoothGatt in fields that resetState clears before each
 * attempt. Every listener notice is posted to the main thread, and a disconnect also informs the
 * separate ConnectionLostListener. Unbinding closes the BleManager.
 */
package com.ellano.wecharge.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ellano.wecharge.fastble.BleManager;
import com.ellano.wecharge.fastble.connect.GattCallback;
import com.ellano.wecharge.fastble.data.ScanResult;
import com.ellano.wecharge.fastble.exception.BleException;

/**
 * 蓝牙扫描与连接
 */
public class GSBluetoothService extends Service {
  private String deviceName, deviceAddress;
  private BluetoothGatt gatt;
  private BluetoothGattService gattService;
  private BluetoothGattCharacteristic characteristic;
  private int connectState;
  /**
   * Created in onCreate and closed in onUnbind; connect relies on it being non-null.
   */
  private BleManager bleManager;

  public LocalBinder binder = new LocalBinder();
  /**
   * Main-looper handler that every listener notice passes through when a callback arrives off the
   * UI thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  public class LocalBinder extends Binder {
    public GSBluetoothService getService() {
      return GSBluetoothService.this;
    }
  }

  // =======================
  // 监听
  // =======================

  private ConnectionListener connectionListener = null;
  /**
   * Notified together with connectionListener.onDisconnected, in the same main-thread task,
   * whenever the link drops.
   */
  private ConnectionLostListener disconnectListener = null;

  // =======================
  // 生命周期
  // =======================

  @Override
  public void onCreate() {
    bleManager = new BleManager(this);
    bleManager.init(); // 初始化蓝牙
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // 清理引用，避免内存泄漏
    bleManager = null;
    connectionListener = null;
    disconnectListener = null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    bleManager.close();
    return super.onUnbind(intent);
  }

  // =======================
  // 设置监听
  // =======================

  public void setConnectionListener(ConnectionListener listener) {
    this.connectionListener = listener;
  }

  // =======================
  // 扫描逻辑
  // =======================

  public void connect(String macAddress) {
    // Clearing the previous device, GATT and state first means an attempt cannot leave values from
    // an earlier connection behind.
    resetState();
    if (connectionListener != null) {
      connectionListener.onScanStarted();
    }

    // 扫描并连接设备
    bleManager.scanAndConnect(macAddress, 5000, false, new GattCallback() {
      // 发现设备
      @Override
      public void onFoundDevice(ScanResult result) {
        // The found and connecting notices go out as two tasks in this order, so the listener
        // always sees onDeviceFound before onConnecting.
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (connectionListener != null) {
              connectionListener.onDeviceFound();
            }
          }
        });

        // 开始绑定
        deviceName = result.getDevice().getName();
        // The listener callbacks take no arguments, so these fields are the only record of which
        // device was matched.
        deviceAddress = result.getDevice().getAddress();

        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (connectionListener != null) {
              connectionListener.onConnecting();
            }
          }
        });
      }

      // A successful connection sends no notice; the next notice after onConnecting is
      // onServicesDiscovered.
      @Override
      public void onConnectSuccess(BluetoothGatt gatt, int status) {
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) { //发现GATT服务
        // The GATT handle is stored before notifying, so it is in place by the time the listener
        // hears onServicesDiscovered.
        GSBluetoothService.this.gatt = gatt;

        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (connectionListener != null) {
              connectionListener.onServicesDiscovered();
            }
          }
        });
      }

      // 设备连接断开
      @Override
      public void onDisconnect(BluetoothGatt gatt, int status, BleException e) {
        // Both listeners are told in one main-thread task, connectionListener first; the status
        // and exception are not passed on.
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (connectionListener != null) {
              connectionListener.onDisconnected();
            }
            if (disconnectListener != null) {
              disconnectListener.onConnectionLost();
            }
          }
        });
      }

      // 连接错误
      @Override
      public void onConnectError(final BleException e) {
        // The BleException is dropped; the listener learns only that the attempt failed.
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (connectionListener != null) {
              connectionListener.onConnectFailed();
            }
          }
        });
      }

      // No notice here; the connecting notice is sent from onFoundDevice instead.
      @Override
      public void onConnecting(BluetoothGatt gatt, int status) {
      }
    });
  }

  /**
   * 重置设备状态
   */
  private void resetState() {
    deviceName = null;
    deviceAddress = null;
    gatt = null;
    gattService = null;
    characteristic = null;
    connectState = 0;
  }

  /**
   * 统一切回主线程执行
   */
  private void runOnMainThread(Runnable task) {
    // Runs inline on the main thread, otherwise posts to mainHandler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      mainHandler.post(task);
    }
  }

  // =======================
  // 回调接口定义
  // =======================

  // 连接状态回调
  public interface ConnectionListener {
    /**
     * The numbered comments give the order in which a successful attempt reports its stages.
     */
    void onScanStarted();                                     // 1.扫描开始
    void onDeviceFound();                    // 2.发现设备
    void onConnecting();                   // 3.连接设备
    void onConnectFailed();                // 4.连接失败
    void onServicesDiscovered();             // 5.GATT服务
    void onDisconnected();
  }

  // 连接断开回调
  public interface ConnectionLostListener {
    void onConnectionLost();
  }

}
