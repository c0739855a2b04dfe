/*
 * Writes and reads single values in the private preferences file "enmoster". The typed setter or
 * getter is chosen from the runtime class of the value or the default, so a key should be read
 * with a default of the type it was written with.
 */
package com.ellano.wecharge.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

    public static String loginUserInfoKey = "login_userinfo";
    public static String privateKeyKey = "private_key";
    public static String adShowKey = "adShow";
    public static String storeListDataKey = "StoreListData";


    public static void putValue(Context context, String k, Object v) {
        // getSimpleName matches only boxed wrapper names; for example, an int argument autoboxes
        // to Integer and selects putInt. Any other type, such as Double, matches no branch, writes
        // nothing and still commits.
        String type = v.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("enmoster", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        if ("String".equals(type)) {
            edit.putString(k, (String) v);
        } else if ("Integer".equals(type)) {
            edit.putInt(k, (Integer) v);
        } else if ("Boolean".equals(type)) {
            edit.putBoolean(k, (Boolean) v);
        } else if ("Float".equals(type)) {
            edit.putFloat(k, (Float) v);
        } else if ("Long".equals(type)) {
            edit.putLong(k, (Long) v);
        }
        edit.commit();
    }

    public static Object getValue(Context context, String k, Object defV) {
        String type = defV.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("enmoster", Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sp.getString(k, (String) defV);
        } else if ("Integer".equals(type)) {
            return sp.getInt(k, (Integer) defV);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(k, (Boolean) defV);
        } else if ("Float".equals(type)) {
            return sp.getFloat(k, (Float) defV);
        } else if ("Long".equals(type)) {
            return sp.getLong(k, (Long) defV);
        }
        // Reached when the default's type is none of the five handled ones; the caller then gets
        // null instead of the default.
        return null;
    }


}
