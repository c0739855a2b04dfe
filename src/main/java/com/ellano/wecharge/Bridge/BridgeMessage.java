/*
 * Holds one bridge reply from native code to the page: the callback id the page sent with its
 * call, the handler name, and a JSON result set once the native work is done. toJsonString wraps
 * the result under responseData and the id under responseId, which is the shape sent back into the
 * web view.
 */
package com.ellano.wecharge.Bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeMessage {
    /**
     * Plain text payload kept beside params; toJsonString does not include it.
     */
    private String data;
    /**
     * JavaScript调用java的方法名
     */
    private String handlerName;
    /**
     * 回调id
     */
    private String callbackId;

    private JSONObject params;

    public BridgeMessage() {

    }

    public BridgeMessage(String callbackId, String handlerName) {
        this.callbackId = callbackId;
        this.handlerName = handlerName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }


    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * 拼接json 字符串
     */
    public String toJsonString() {
        String jsonContent = null;

        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips a null params, so a reply with no result carries only responseId; if
            // building fails the method returns null.
            jsonObject.putOpt("responseData", getParams());
            jsonObject.put("responseId", getCallbackId());
            jsonContent = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonContent;
    }
}
