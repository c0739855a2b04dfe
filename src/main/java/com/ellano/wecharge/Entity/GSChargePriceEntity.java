/*
 * One row of the charge-duration price list: a selected flag the list can toggle, plus three
 * display strings fixed at construction.
 */
package com.ellano.wecharge.Entity;

/**
 * 充电时长价格列表的一行.
 */
public class GSChargePriceEntity {
    /**
     * The only mutable field, so a list can move the selection between rows without rebuilding
     * them.
     */
    private boolean selectItem;
    private String chargeTime;
    private String priceStr;
    private String discountStr;

    public GSChargePriceEntity(boolean selectItem, String chargeTime, String priceStr, String discountStr) {
        this.selectItem = selectItem;
        this.chargeTime = chargeTime;
        this.priceStr = priceStr;
        this.discountStr = discountStr;
    }

    public boolean isSelectItem() {
        return selectItem;
    }

    public void setSelectItem(boolean selectItem) {
        this.selectItem = selectItem;
    }

    public String getChargeTime() {
        return chargeTime;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getDiscountStr() {
        return discountStr;
    }
}
