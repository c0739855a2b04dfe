/*
 * A nearby shop from the shop search reply, with location, image and devices. It also has a
 * distance string the client fills in after parsing.
 */
package com.ellano.wecharge.Entity;

/**
 * 附近门店（shop/near 返回的 data.items 中的一项）
 */
public class GSShopItemEntity {
    private String shop_name;
    private String address;
    /**
     * Coordinates arrive as strings and have to be parsed before any distance or map arithmetic.
     */
    private String longitude;
    private String latitude;
    private String shop_img;
    private DevicesBean devices;
    /**
     * 与当前位置的距离，客户端计算后填入
     */
    private String distance;

    public String getShop_name() {
        return shop_name;
    }

    public String getAddress() {
        return address;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getShop_img() {
        return shop_img;
    }

    public DevicesBean getDevices() {
        return devices;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * The only setter; the distance text is set on the client after the reply has been parsed.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * 门店的设备信息，作为地图标记的tag保存
     */
    public static class DevicesBean {
    }
}
