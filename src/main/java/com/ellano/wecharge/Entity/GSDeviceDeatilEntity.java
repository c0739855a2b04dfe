/*
 * Device payment details, handed to the H5 order page as JSON by toJSON.
 */
package com.ellano.wecharge.Entity;

import com.google.gson.Gson;

import java.util.List;

/**
 * Des:设备支付详情(devices/pay/detail)返回的数据，原样交给H5下单页面
 */
public class GSDeviceDeatilEntity {

    private String mac_address;
    private String device_id;
    private String shop_id;
    private String shop_name;
    private List<Price> prices;

    /**
     * 可选的充电套餐：time_length 为秒，price 与订单的 order_price 同一单位
     */
    public static class Price {
        private String price_id;
        private int time_length;
        private int price;
    }

    /**
     * Gson uses the declared field names, so the snake_case names and the nested prices array
     * reach the page unchanged.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }
}
