/*
 * Bound service that wraps a ChargeHelper and exposes charging operations to clients through
 * LocalBinder. onCreate registers this instance on the application singleton and initialises the
 * helper. Every public method forwards straight to that helper, so callers must bind before using
 * them. onDestroy unregisters the instance from the application and disconnects the helper.
 */
package com.ellano.wecharge.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.basecharge.ChargeCommand;
import com.ellano.wecharge.basecharge.ChargeHelper;
import com.ellano.wecharge.basecharge.ChargeListener;

/**
 * 充电相关的蓝牙操作(服务)
 */
public class GSBleService extends Service {
  private ChargeHelper chargeManager;
  public LocalBinder binder = new LocalBinder();

  public class LocalBinder extends Binder {
    public GSBleService getService() {
      return GSBleService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Publishing the instance lets other code reach the service through the application object for
    // as long as it is alive.
    MyApplication.getInstance().bleService = this;
    chargeManager = new ChargeHelper(this);
    chargeManager.init(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The application lets go of the dead service, and its charge helper drops the link.
    MyApplication.getInstance().bleService = null;
    // Runs after the application reference is cleared, so code going through the application no
    // longer finds this service while the link is dropped.
    chargeManager.disconnect();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public void setListener(ChargeListener listener) {
    chargeManager.setListener(listener);
  }

  public void setChargeCallback(ChargeHelper.ChargeCallback callback) {
    chargeManager.setChargeCallback(callback);
  }

  public void startCharge(int minutes, ChargeCommand command) {
    // No checks here; minutes and command go to the helper unchanged.
    chargeManager.startCharge(minutes, command);
  }

  public void stopCharge() {
    chargeManager.stopCharge();
  }

  public boolean isConnected() {
    return chargeManager.isConnected();
  }

  public boolean isCharging() {
    return chargeManager.isCharging();
  }
}
