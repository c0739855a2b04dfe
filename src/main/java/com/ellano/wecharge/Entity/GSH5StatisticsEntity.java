/*
 * Read-only statistics message from an H5 page. type tells a page view ("pv") from an event
 * ("mv"), and the remaining strings describe the device, the event and the page.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:H5页面通过Statistics发来的统计数据
 * type 为 "pv"(页面) 或 "mv"(事件)
 */
public class GSH5StatisticsEntity {

    private String type;
    private String device_id;
    private String event_id;
    private String event;
    private String event_type;
    private String event_status;
    /**
     * Free-form text sent with the event, kept as one string.
     */
    private String body;
    private String url_id;

    public String getType() {
        return type;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getEvent() {
        return event;
    }

    public String getEvent_type() {
        return event_type;
    }

    public String getEvent_status() {
        return event_status;
    }

    public String getBody() {
        return body;
    }

    public String getUrl_id() {
        return url_id;
    }
}
