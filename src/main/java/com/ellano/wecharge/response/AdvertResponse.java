/*
 * Holder for the advert reply. It has no setters or constructor, so status stays 0 and advert null
 * unless parsing fills them.
 */
package com.ellano.wecharge.response;

import com.ellano.wecharge.Entity.GSAdEntity;

/**
 * index/advert 返回的 data：status 为 1 时展示 advert
 */
public class AdvertResponse {
    private int status;
    private GSAdEntity advert;

    public int getStatus() {
        return status;
    }

    public GSAdEntity getAdvert() {
        return advert;
    }
}
