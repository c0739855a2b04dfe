/*
 * Read-only upload reply carrying the address of the uploaded image.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:上传图片(upload/image/v2)返回的数据
 */
public class GsUpdateImageUrlEntity {

    private String image_url;

    public String getImage_url() {
        return image_url;
    }
}
