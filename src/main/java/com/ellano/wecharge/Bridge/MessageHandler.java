/*
 * Callback run by BridgeWebView.dispatchResponse with the message's data and the message.
 */
package com.ellano.wecharge.Bridge;

/**
 * Des:消息处理器(与Js交互)
 * 用来执行不同的JS方法
 */

public interface MessageHandler {

    void handle(String data, BridgeMessage message);
}
