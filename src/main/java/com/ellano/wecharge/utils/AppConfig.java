package com.ellano.wecharge.utils;

import android.app.Activity;

public class AppConfig {

  public static Activity currentActivity;


  public static int retryCount = 0;
  public static int errorCount = 0;
  public static int startPage = 1;
  public static int pageLimit = 1;
  public static int timeoutSeconds = 60;

  public static String apkPath;
  public static long lastCheckTime;
  public static String updateUrl;
}
