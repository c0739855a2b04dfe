/*
 * Read-only connection info for a device: connect type (0 Bluetooth, 1 2G), whether it is bound to
 * a shop, and whether it is updating.
 */
package com.ellano.wecharge.Entity;

/**
 * 设备连接方式（device/connect/type 返回的 data）: connect_type 0 蓝牙, 1 2G.
 */
public class GSDeviceTypeEntity {
    private int connect_type;
    private boolean is_bind_shop;
    private boolean updating;

    public int getConnect_type() {
        return connect_type;
    }

    public boolean is_bind_shop() {
        return is_bind_shop;
    }

    public boolean isUpdating() {
        return updating;
    }
}
