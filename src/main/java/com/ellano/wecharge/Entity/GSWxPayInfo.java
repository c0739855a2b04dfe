/*
 * WeChat Pay order reply, wrapping the payment parameters in GSWxPayMent.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:下单返回的数据（微信支付）
 */
public class GSWxPayInfo {

    private GSWxPayMent payment;

    public GSWxPayMent getPayment() {
        return payment;
    }
}
