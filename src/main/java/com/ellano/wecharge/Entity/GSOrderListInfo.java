/*
 * One page of the order list: its items, the newest order id, and has_next telling whether another
 * page follows.
 */
package com.ellano.wecharge.Entity;

import java.util.List;

/**
 * Des:订单列表(order/list)返回的数据
 */
public class GSOrderListInfo {

    private List<GSOrderItemInfo> items;
    private String latest_order_id;
    private boolean has_next;

    public List<GSOrderItemInfo> getItems() {
        return items;
    }

    public String getLatest_order_id() {
        return latest_order_id;
    }

    public boolean isHas_next() {
        return has_next;
    }
}
