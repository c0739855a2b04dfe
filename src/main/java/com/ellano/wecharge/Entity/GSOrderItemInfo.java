/*
 * Read-only row of the order list; status uses the codes above, and the times stay as the strings
 * the reply sends.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:订单列表中的一条订单
 * status: 2 等待充电, 3 正在充电, 4 充电已完成, 8 已退款
 */
public class GSOrderItemInfo {

    private String orderId;
    private int status;
    private String gmtPay;
    private String gmtUseStart;
    private String shopName;
    /**
     * Whole minutes, unlike the seconds held in GSOrderInfoDetail.time_length.
     */
    private int useMinutes;
    /**
     * A double, unlike the int order_price of GSOrderInfoDetail.
     */
    private double amountPaid;

    public String getOrderId() {
        return orderId;
    }

    public int getStatus() {
        return status;
    }

    public String getGmtPay() {
        return gmtPay;
    }

    public String getGmtUseStart() {
        return gmtUseStart;
    }

    public String getShopName() {
        return shopName;
    }

    public int getUseMinutes() {
        return useMinutes;
    }

    public double getAmountPaid() {
        return amountPaid;
    }
}
