/*
 * Hosts a bound Android service that scans for nearby BLE devices and passes scan progress to one
 * ScanListener. Clients bind, call getService through LocalBinder, register a listener with
 * setScanListener, then call startScan, which runs the scan on the BleManager created in onCreate.
 * Device-found and scan-complete events are moved to the main thread before they reach the
 * listener. The started notice, and the finish notice after a failed start, are delivered on the
 * caller's thread. Unbinding closes the BleManager, so a scan needs a live binding.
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
import com.ellano.wecharge.fastble.scan.ScanCallback;
import com.ellano.wecharge.fastble.data.ScanResult;

/**
 * 蓝牙扫描
 */
public class BluetoothService extends Service {
  /**
   * Per-device state that resetState clears at the start of every scan.
   */
  private String deviceName, deviceAddress;
  private BluetoothGatt gatt;
  private BluetoothGattService gattService;
  private BluetoothGattCharacteristic characteristic;
  private int connectState;
  private BleManager bleManager;

  /**
   * onBind returns this same object for every bind, so in-process clients reach this instance
   * directly.
   */
  public LocalBinder binder = new LocalBinder();
  /**
   * Bound to the main looper, so any task posted here runs on the UI thread whichever thread the
   * scan callbacks arrive on.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  public class LocalBinder extends Binder {
    public BluetoothService getService() {
      return BluetoothService.this;
    }
  }

  // =======================
  // 监听
  // =======================

  private ScanListener scanListener = null;
  private DisconnectListener disconnectListener = null;

  // =======================
  // 生命周期
  // =======================

  @Override
  public void onCreate() {
    // Created and initialised once per service instance; the other methods assume it is non-null.
    bleManager = new BleManager(this);
    bleManager.init();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // 清理引用，避免内存泄漏
    bleManager = null;
    scanListener = null;
    disconnectListener = null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Closing here shuts the manager down as soon as all clients unbind, before onDestroy clears
    // the reference.
    bleManager.close();
    return super.onUnbind(intent);
  }

  // =======================
  // 设置监听
  // =======================

  public void setScanListener(ScanListener listener) {
    this.scanListener = listener;
  }

  // =======================
  // 扫描逻辑
  // =======================

  public void startScan() {
    resetState();
    if (scanListener != null) {
      scanListener.onScanStarted();
    }

    // scanDevice reports whether the scan began; when it did, the finish notice comes from
    // onScanComplete, otherwise from the check after this call.
    boolean started = bleManager.scanDevice(new ScanCallback(5000) {

      // 每发现一个设备
      @Override
      public void onDeviceFound(ScanResult result) {
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            // The listener field is read again when the posted task runs, so a listener replaced
            // in the meantime is used and a cleared one is skipped.
            if (scanListener != null) {
              scanListener.onDeviceFound(result);
            }
          }
        });
      }

      // 扫描结束
      @Override
      public void onScanComplete(ScanResult[] results) {
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (scanListener != null) {
              scanListener.onScanFinished();
            }
          }
        });
      }
    });

    // 扫描未能启动时直接通知结束
    if (!started && scanListener != null) {
      // Called directly on the caller's thread, so a listener that got onScanStarted still gets a
      // matching finish when scanning could not begin.
      scanListener.onScanFinished();
    }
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
    // Runs inline when already on the main thread, which avoids an extra queue hop; otherwise
    // posts to mainHandler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      mainHandler.post(task);
    }
  }

  // =======================
  // 回调接口定义
  // =======================

  // 扫描状态回调
  public interface ScanListener {
    void onScanStarted();                     // 扫描开始
    void onDeviceFound(ScanResult result);     // 发现设备
    void onScanFinished();                 // 扫描结束
  }

  public interface DisconnectListener {
  }

}
