/*
 * Static accessors for device facts: the OS release, model and brand come from Build, the IMEI
 * comes from TelephonyManager, and this app's versionCode is read through the PackageManager of
 * the MyApplication singleton.
 */
package com.ellano.wecharge.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ellano.wecharge.app.MyApplication;

public class DeviceUtils {

    //获取手机系统版本号
    public static String getSystemVersion() {
        // RELEASE is the user-visible version string, not the integer API level.
        return android.os.Build.VERSION.RELEASE;
    }

    //获取手机型号
    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    //获取手机品牌
    public static String getPhoneBrand() {
        return android.os.Build.BRAND;
    }

    //获取手机IMEI码
    public static String getDeviceId(Context context) {
        // Returns null when no telephony service is available or the IMEI may not be read.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                return tm.getDeviceId();
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 获得应用的版本号
     */
    public static int getAppVersionCode() {
        // Stays 0 when the lookup throws NameNotFoundException; that case is printed and logged
        // under the tag "wx".
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = MyApplication.getInstance().getPackageManager().
                    getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            LogUtils.info("wx", "获取版本号出错");
        }
        return versionCode;
    }
}
