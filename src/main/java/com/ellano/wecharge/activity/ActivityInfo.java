package com.ellano.wecharge.activity;

/**
 * Holds a page's id, name and referrer. The referrer can be set but has no getter here.
 */
public class ActivityInfo {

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
