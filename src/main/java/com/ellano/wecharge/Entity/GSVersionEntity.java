/*
 * Read-only update info. version is a number to compare, version_name is only for display, and
 * is_force_upgrade is an int flag rather than a boolean.
 */
package com.ellano.wecharge.Entity;

/**
 * 版本更新信息（version 返回的 data）
 */
public class GSVersionEntity {
    private String url;
    private int version;
    private String version_name;
    private String desc;
    private int is_force_upgrade;

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public String getVersion_name() {
        return version_name;
    }

    public String getDesc() {
        return desc;
    }

    public int getIs_force_upgrade() {
        return is_force_upgrade;
    }
}
