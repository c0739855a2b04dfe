/*
 * The latest order shown on the home screen. It is read-only apart from a client-side countdown
 * that holds the seconds still to display.
 */
package com.ellano.wecharge.Entity;

/**
 * 最近一笔订单（order/lastest 返回的 data）
 * status: 1 无进行中的订单, 2 已付款未充电, 3 充电中, 4 充电完成
 */
public class GSLastHomeOrderEntity {
    private long orderId;
    private int status;
    /**
     * 充电时长，单位秒
     */
    private int useSpan;
    /**
     * Remaining seconds as the reply gives them; unlike lastSeconds, nothing in this class changes
     * it after parsing.
     */
    private int leftSeconds;
    /**
     * 开始充电时间，格式 yyyy-MM-dd HH:mm:ss
     */
    private String gmtUseStart;
    private String mac;
    /**
     * 倒计时剩余秒数，客户端状态，不参与解析
     */
    public transient int lastSeconds;

    public long getOrderId() {
        return orderId;
    }

    public int getStatus() {
        return status;
    }

    public int getUseSpan() {
        return useSpan;
    }

    public int getLeftSeconds() {
        return leftSeconds;
    }

    public String getGmtUseStart() {
        return gmtUseStart;
    }

    public String getMac() {
        return mac;
    }
}
