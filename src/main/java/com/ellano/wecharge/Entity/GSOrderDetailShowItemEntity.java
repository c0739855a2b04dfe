/*
 * Mutable name/value pair for one row of the order detail screen, filled through setters rather
 * than a constructor.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:订单详情页的一行（名称、值）
 */
public class GSOrderDetailShowItemEntity {

    private String itemName;
    private String itemValue;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }
}
