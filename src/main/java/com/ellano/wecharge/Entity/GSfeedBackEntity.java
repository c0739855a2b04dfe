/*
 * Read-only feedback form from an H5 page: the device MAC, the feedback type and the text.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:H5反馈页面通过Feedback提交的表单
 */
public class GSfeedBackEntity {

    private String mac_address;
    private String type;
    private String content;

    public String getMac_address() {
        return mac_address;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
