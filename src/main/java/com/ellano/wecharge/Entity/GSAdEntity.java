/*
 * Read-only advertisement record: the image address and the address opened on tap.
 */
package com.ellano.wecharge.Entity;

/**
 * 广告（图片地址与点击后打开的页面）
 */
public class GSAdEntity {
    private String image;
    private String target_url;

    public String getImage() {
        return image;
    }

    public String getTarget_url() {
        return target_url;
    }
}
