/*
 * Read-only Alipay order reply whose payment field is the order string.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:下单返回的数据（支付宝支付，payment 为订单串）
 */
public class GSAliPayInfo {

    private String payment;

    public String getPayment() {
        return payment;
    }
}
