/*
 * Collects page and event analytics fields through setters and posts them to ApiClient.logUrl,
 * either as a page view record of type pv or as an event record of type mv. Fields persist across
 * posts on the same instance, so a caller can set page details once and send several records;
 * reset clears only status and body. submit refreshes the time and device details before posting a
 * page view. postEventView sends whatever is currently set, so initDeviceInfo must run first for
 * fresh values. Failures are dropped and successes only logged.
 */
package com.ellano.wecharge.common;

import android.Manifest;
import android.content.Context;

import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.AppInfoUtils;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.DeviceUtils;
import com.ellano.wecharge.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Request;

public class StatsReporter {

    /**
     * Holds milliseconds since the epoch as a decimal string once initDeviceInfo runs.
     */
    private String time;
    private String urlId;
    private String url;
    private String status;
    private String body;
    private String refUrlId;
    private String refUrl;
    private String shopId;
    private String userId;
    private String deviceId;
    private String openId;

    private String eventId;
    private String event;
    private String eventType;
    private String eventStatus;

    private String uuid;
    private String model;
    private String system;
    private String platform;
    private String platformVersion;
    private String sessionId;


    private Context context;

    /**
     * The setter names differ from what they set: this one fills body, which is sent as the body
     * parameter.
     */
    public void setStatusName(String body) {
        this.body = body;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public StatsReporter(Context context) {
        this.context = context;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Sets urlId, sent as url_id; setPageName sets url, and setStatusId sets status.
     */
    public void setPageId(String urlId) {
        this.urlId = urlId;
    }

    public void setStatusId(String status) {
        this.status = status;
    }

    public void setPageName(String url) {
        this.url = url;
    }

    /**
     * The referrer page id and name are sent as r_url_id and r_url.
     */
    public void setReferPageId(String refUrlId) {
        this.refUrlId = refUrlId;
    }

    public void setReferPageName(String refUrl) {
        this.refUrl = refUrl;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Fills in the time, device and app details, and the user id when logged in.
     */
    public void initDeviceInfo() {
        setTime(String.valueOf(System.currentTimeMillis()));
        String[] permission = {Manifest.permission.READ_PHONE_STATE};
        // The device id needs READ_PHONE_STATE; without it uuid keeps its earlier value, which is
        // null if it was never set.
        boolean granted = CommonUtils.hasPermissions(MyApplication.getAppContext(), permission);
        if (granted) setUuid(DeviceUtils.getDeviceId(MyApplication.getAppContext()));
        // Joins brand and model with one space; the system becomes "Android" followed by the
        // version, with no space between.
        setModel(DeviceUtils.getPhoneBrand() + " " + DeviceUtils.getPhoneModel());
        setSystem("Android" + DeviceUtils.getSystemVersion());
        setPlatform("android");
        setPlatformVersion("V" + AppInfoUtils.getVersionName(MyApplication.getAppContext()));
        // When no user is logged in, userId is not cleared and keeps any earlier value.
        if (CommonUtils.isLoggedIn())
            setUserId(String.valueOf(GSUserInfoEntity.getInstance().getUser_id()));
    }


    /**
     * Sends a page view record of the fields as they are now, with the time and device details
     * refreshed.
     */
    public void submit() {
        // Runs on every call, so each page view carries a fresh timestamp and the current login
        // state.
        initDeviceInfo();
        postPageView();
    }

    /**
     * Clears the status and body of the last record.
     */
    public void reset() {
        status = null;
        body = null;
    }

    /**
     * Sends a page view ("pv") record.
     */
    public void postPageView() {
        // Sends the current field values; status and body carry over from earlier records unless
        // reset was called.
        RequestParams params = new RequestParams();
        params.put("type", "pv");
        params.put("time", time);
        params.put("url_id", urlId);
        params.put("url", url);
        params.put("status", status);
        params.put("body", body);
        params.put("r_url_id", refUrlId);
        params.put("r_url", refUrl);
        params.put("session_id", sessionId);
        params.put("shop_id", shopId);
        params.put("device_id", deviceId);
        params.put("user_id", userId);
        params.put("openid", openId);
        params.put("uuid", uuid);
        params.put("model", model);
        params.put("system", system);
        params.put("platform", platform);
        params.put("platform_version", platformVersion);

        // onRequest only passes through to JsonCallback.
        ApiClient.sendRequest(context, params, ApiClient.logUrl, new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onRequest(Request request, int id) {
                super.onRequest(request, id);
            }

            // Failures are swallowed with no retry and no log, so a lost record goes unnoticed.
            @Override
            public void onFailure(Call call, Exception e, int id) {

            }

            @Override
            public void onSuccess(String response, int id) {
                LogUtils.info("fxg", "PostPV 打点" + response);
            }
        });
    }

    /**
     * Sends an event ("mv") record.
     */
    public void postEventView() {
        // Unlike submit, nothing is refreshed here, so time holds the value from the last
        // initDeviceInfo or setTime call.
        RequestParams params = new RequestParams();
        // Carries the four event fields plus the page and device fields, but no session_id.
        params.put("type", "mv");
        params.put("time", time);
        params.put("event_id", eventId);
        params.put("event", event);
        params.put("event_type", eventType);
        params.put("event_status", eventStatus);
        params.put("url_id", urlId);
        params.put("url", url);
        params.put("status", status);
        params.put("body", body);
        params.put("r_url_id", refUrlId);
        params.put("r_url", refUrl);
        params.put("shop_id", shopId);
        params.put("device_id", deviceId);
        params.put("user_id", userId);
        params.put("openid", openId);
        params.put("uuid", uuid);
        params.put("model", model);
        params.put("system", system);
        params.put("platform", platform);
        params.put("platform_version", platformVersion);

        ApiClient.sendRequest(context, params, ApiClient.logUrl, new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onRequest(Request request, int id) {
                super.onRequest(request, id);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {

            }

            @Override
            public void onSuccess(String response, int id) {
                LogUtils.info("fxg", "PostMV 打点" + response);
            }
        });
    }

}
