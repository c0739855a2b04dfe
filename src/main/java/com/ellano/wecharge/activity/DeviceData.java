package com.ellano.wecharge.activity;

/**
 * The charger's state as ChargeHelper.readDeviceData reads it: pageName is the status code
 * ("00", "01", "02" or "80"), pageId the minutes left as a decimal string. The referrer can be
 * set but has no getter here.
 */
public class DeviceData {

    private String pageId;
    private String pageName;

    private String referrer;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

}
