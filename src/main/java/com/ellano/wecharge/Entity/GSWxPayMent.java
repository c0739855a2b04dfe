/*
 * Read-only WeChat Pay parameters from the place-order reply.
 */
package com.ellano.wecharge.Entity;

import com.google.gson.annotations.SerializedName;

/**
 * Des:下单(order/app/place)返回的 payment 对象（微信支付参数）
 */
public class GSWxPayMent {

    /**
     * Field names must match the JSON keys exactly; renaming one breaks parsing unless a
     * SerializedName is added.
     */
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    /**
     * The JSON key "package" is a Java keyword, so the field has another name and this annotation
     * maps it.
     */
    @SerializedName("package")
    private String newPackage;
    private String paySign;
    private boolean mock;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getNewPackage() {
        return newPackage;
    }

    public String getPaySign() {
        return paySign;
    }

    public boolean isMock() {
        return mock;
    }
}
