/*
 * Holds process-wide settings in mutable static fields shared by all code that reads or writes
 * them; nothing here synchronises access or persists the values.
 */
package com.ellano.wecharge.utils;

import android.app.Activity;

public class AppConfig {

  public static Activity currentActivity;


  /**
   * connectType defaults to the same value as connectTypeBluetooth.
   */
  public static int connectType = 0;
  public static int connectTypeBluetooth = 0;
  public static int connectType2G = 1;
  public static int chargeTime = 1;
  public static int timeLength = 60;

  public static String shopId;
  public static long orderId;
  public static String macAddress;
}
