/*
 * Read-only order detail reply; it is Serializable, so it can travel in an Intent or Bundle
 * between screens.
 */
package com.ellano.wecharge.Entity;

import java.io.Serializable;

/**
 * Des:订单详情(order/info)返回的数据
 * show_status: 2 待充电, 3 充电中, 4 充电完成, 8 已退款; payment: 1 微信支付, 2 支付宝支付
 */
public class GSOrderInfoDetail implements Serializable {

    private String order_no;
    private String device_id;
    private int show_status;
    private int payment;
    /**
     * In the same unit as GSDeviceDeatilEntity.Price.price, as that class's comment states.
     */
    private int order_price;
    /**
     * 支付时间，单位秒
     */
    private long paid_at;
    /**
     * 充电时长，单位秒
     */
    private int time_length;

    /**
     * The order number as a string, as the reply gives it.
     */
    public String getOrder_no() {
        return order_no;
    }

    public String getDevice_id() {
        return device_id;
    }

    public int getShow_status() {
        return show_status;
    }

    public int getPayment() {
        return payment;
    }

    public int getOrder_price() {
        return order_price;
    }

    public long getPaid_at() {
        return paid_at;
    }

    public int getTime_length() {
        return time_length;
    }
}
