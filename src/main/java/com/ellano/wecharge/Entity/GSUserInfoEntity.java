/*
 * Keeps the logged-in user as a lazily loaded singleton. saveCache writes the login JSON to
 * preferences and replaces the instance. getInstance rebuilds the instance from the stored JSON on
 * first use.
 */
package com.ellano.wecharge.Entity;

import android.text.TextUtils;

import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.utils.SpUtils;
import com.google.gson.Gson;

/**
 * 登录用户（user/login 返回的 data）。登录后缓存在 SpUtils 的 login_userinfo 中，
 * getInstance() 在未登录时返回 null。
 */
public class GSUserInfoEntity {
    /**
     * Null until loaded or saved; both static methods are synchronized on the class, so they never
     * run at the same time.
     */
    private static GSUserInfoEntity instance;

    private String token;
    private String user_id;
    private String mobile;

    public static synchronized GSUserInfoEntity getInstance() {
        if (instance == null) {
            String json = (String) SpUtils.getValue(MyApplication.getContext(), SpUtils.loginUserInfoKey, "");
            // An empty or absent entry leaves instance null, so each call reads preferences again
            // until a user is saved.
            if (!TextUtils.isEmpty(json)) {
                instance = new Gson().fromJson(json, GSUserInfoEntity.class);
            }
        }
        return instance;
    }

    /**
     * Stores the signed-in user's JSON and makes it the current user.
     */
    public static synchronized void saveCache(String json) {
        SpUtils.putValue(MyApplication.getContext(), SpUtils.loginUserInfoKey, json);
        // Parsed from the same JSON just stored, so memory and preferences hold the same user.
        instance = new Gson().fromJson(json, GSUserInfoEntity.class);
    }

    public String getToken() {
        return token;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getMobile() {
        return mobile;
    }
}
