/*
 * Gathers static helpers used across activities for device capability checks, permission handling,
 * WebView requests, hashing and navigation. Most of them read global state through MyApplication,
 * GSUserInfoEntity or DeviceUtils instead of taking it as arguments. The only state kept here is
 * the last-click timestamp behind isRapidClick and the shared SimpleDateFormat constants.
 */
package com.ellano.wecharge.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.activity.GSLoginActivity;
import com.ellano.wecharge.app.MyApplication;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class CommonUtils {

  /**
   * 判断摄像头是否可用
   */
  public static boolean isCameraAvailable() {
    // Availability is probed by actually opening the default camera; any exception from open
    // counts as unavailable, and a camera that opens is released at once so the probe does not
    // hold it.
    boolean isCameraAvailable = true;
    Camera camera = null;
    try {
      camera = Camera.open();
    } catch (Exception e) {
      isCameraAvailable = false;
    }
    if (isCameraAvailable && camera != null) {
      camera.release();
    }
    return isCameraAvailable;
  }

  /**
   * Shared instances; SimpleDateFormat keeps internal state while formatting, so the class does
   * not support use from several threads at once.
   */
  public static final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm:ss");
  public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * EE renders the day-of-week name in Chinese because of Locale.CHINESE.
   */
  public static final SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy-MM-dd EE HH:mm:ss", Locale.CHINESE);

  //判断用户是否登录
  public static boolean isLoggedIn() {
    // Logged in means a user entity exists and carries a non-empty token; a null or empty token
    // counts as logged out.
    return GSUserInfoEntity.getInstance() != null &&
            !TextUtils.isEmpty(GSUserInfoEntity.getInstance().getToken());
  }

  /***
   *  获取某个字符串的MD5编码
   * @param plainText
   * @return
   */
  public static String md5(String plainText){
    byte[] secretBytes = null;
    try {
      // getBytes uses the platform default charset, so non-ASCII input is hashed as that
      // encoding's bytes.
      secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    StringBuilder md5code=new StringBuilder(2 * secretBytes.length);
    for (byte single : secretBytes) {
      // Masking with 0xFF maps a negative byte into 0 to 255, and values below 0x10 get a leading
      // zero so each byte gives exactly two hex digits: byte 0x0A becomes "0a" and byte -1 becomes
      // "ff", and the 16-byte digest gives 32 characters.
      int i =single & 0xFF;
      if(i < 0x10) md5code.append("0") ;
      md5code.append(Integer.toHexString(i));
    }
    return md5code.toString();
  }


  /**
   * 6.0 判断是否具有所需权限
   *
   * @param context     Context
   * @param permissions String[]
   * @return 是否获取对应的权限集
   */
  public static boolean hasPermissions(Context context, String[] permissions) {
    // Before API 23 permissions are granted at install time, so the check passes without looking.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      return true;
    }

    // Returns false at the first permission not granted; an empty array gives true.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission)
              != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  // 申请权限
  public static void requestPermissions(Activity context, String[] permissions, int requestCode) {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      return;
    }

    // An empty array is skipped instead of being passed to the platform request.
    if (permissions.length > 0) {
      context.requestPermissions(permissions, requestCode);
    }
  }

  //----------------------------------------------------------------------------------
  //

  //加载链接
  public static void loadUrl(WebView webView, String url, Map<String, String> map) {
    webView.loadUrl(url, map);
  }

  //加载链接，将来源放入Http请求头里面
  public static void loadUrlWithSource(WebView webView, String url) {
    Map<String, String> map = new HashMap<>();
    // Every load through this method carries the request header Source: android.
    map.put("Source", "android");
    loadUrl(webView, url, map);
  }

  //----------------------------------------------------------------------------------
  // 获取WebView的UserAgent

  /**
   * 获取WebView的UserAgent
   *
   * @param context 上下文
   * @return
   */
  static public String getUserAgent(Context context) {
    LogUtils.info("wx", ">>getWebViewDefUserAgent>>" + String.format("%s/%s/%s/%s/%s", "GS", "android",
            android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, DeviceUtils.getAppVersionCode()));
    // Builds GS/android/model/release/version code; for example model M1, release 11 and version
    // code 42 give GS/android/M1/11/42. The log line above formats the same string separately.
    return String.format("%s/%s/%s/%s/%s", "GS", "android", android.os.Build.MODEL,
            android.os.Build.VERSION.RELEASE, DeviceUtils.getAppVersionCode());
  }

  //-------------------------------------------------------
  //回到登录页面
  public static void goToLogin(Activity activity) {
    Intent intent = new Intent(activity, GSLoginActivity.class);
    // Adds the extra backHome=true, then finishes the calling activity so it leaves the back
    // stack.
    intent.putExtra("backHome", true);
    activity.startActivity(intent);
    activity.finish();
  }

  //-------------------------------------------------------
  //是否网络错误
  public static boolean isNetworkException(Exception ex) {
    // Only these four exception types count as network errors; because of instanceof their
    // subclasses match too, and a null argument gives false.
    if (ex instanceof UnknownHostException ||
            ex instanceof ConnectTimeoutException ||
            ex instanceof SocketException || ex instanceof SocketTimeoutException) {
      return true;
    }
    return false;
  }

  //可见的Fragment
  public static Fragment getVisibleFragment(FragmentManager fragmentManager) {
    List<Fragment> fragments = fragmentManager.getFragments();
    // Returns the first visible fragment in the manager's list order, skipping null entries, or
    // null when none is visible.
    for (Fragment fragment : fragments) {
      if (fragment != null && fragment.isVisible())
        return fragment;
    }
    return null;
  }

  // 是否需要权限控制优化<原生<VIVO><OPPO>
  public static boolean needsPermissionWorkaround() {
    // True only on API 23 or later when the reported brand is exactly "vivo" or "OPPO"; the
    // comparison is case-sensitive.
    return !TextUtils.isEmpty(DeviceUtils.getPhoneBrand()) &&
            (DeviceUtils.getPhoneBrand().equals("vivo") || DeviceUtils.getPhoneBrand().equals("OPPO")) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static int getVersionCode() {
    int versionCode = 0;
    try {
      PackageManager manager = MyApplication.getInstance().getPackageManager();
      PackageInfo info = manager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
      versionCode = info.versionCode;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      LogUtils.info("wx", "获取版本号出错");
      // A failed package lookup gives 0.
      return versionCode;
    }
    return versionCode;
  }


  private static long lastClickTime;

  // 是否在300毫秒内重复点击
  public static boolean isRapidClick() {
    long time = System.currentTimeMillis();
    long timeD = time - lastClickTime;
    // Only an accepted click is recorded. After a click at 0 ms, a click at 200 ms is rejected and
    // leaves lastClickTime at 0, and a click at 400 ms is accepted. A gap of zero or less, as
    // after a clock change, counts as a normal click.
    if (0 < timeD && timeD < 300) {
      return true;
    }
    lastClickTime = time;
    return false;
  }

}
