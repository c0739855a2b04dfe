/*
 * Reports which of a fixed set of map apps are installed, and reads this app's version name, both
 * through the PackageManager. getInstalledMapApps first refreshes the static package-name list by
 * calling loadInstalledPackageNames and then checks it for fixed package names. That list is
 * shared state, so a call to either method replaces what the other last loaded.
 */
package com.ellano.wecharge.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的相关信息的工具类
 */
public class AppInfoUtils {

    /**
     * 已安装应用的包名
     */
    private static List<String> installedPackageNames = new ArrayList<>();

    // 加载已安装应用的包名list
    public static void loadInstalledPackageNames (Context context) {
        // Each call refills the shared static list with the package names installed now.
        installedPackageNames.clear();
        PackageManager pm = context.getPackageManager();
        // Flag 0 asks for basic package info only; if the call returns null, the list stays empty.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                installedPackageNames.add(packName);
            }
        }
    }

    //  返回设备已经安装的地图应用的应用名称
    public static ArrayList<String> getInstalledMapApps(Context context) {
        // A new list is built on each call, and labels are appended in a fixed order, each at most
        // once, so the result holds zero to four entries.
        ArrayList<String> installedMapApps = new ArrayList<>();
        loadInstalledPackageNames(context);
        if (installedPackageNames.contains("com.baidu.BaiduMap")) {
            installedMapApps.add("百度地图");
        }
        // Either of two package names counts as the same app and adds one label, even when both
        // are installed.
        if (installedPackageNames.contains("com.autonavi.minimap") || installedPackageNames.contains("com.autonavi.minimap.indoor")) {
            installedMapApps.add("高德地图");
        }
        if (installedPackageNames.contains("com.google.android.apps.maps")) {
            installedMapApps.add("谷歌地图");
        }
        if (installedPackageNames.contains("com.tencent.map")) {
            installedMapApps.add("腾讯地图");
        }
        return installedMapApps;
    }

    /**
     * 获得app的版本名称
     */
    public static String getVersionName(final Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * 获得PackageInfo
     */
    private static PackageInfo getPackageInfo(final Context context) {
        // Stays null if the lookup throws; the exception is printed and null is returned to the
        // caller.
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            // GET_CONFIGURATIONS adds configuration data to the result, but getVersionName reads
            // only versionName.
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
