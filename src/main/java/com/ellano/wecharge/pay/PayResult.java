/*
 * Unpacks the map returned by payV2 into two strings. A null map leaves both fields null, and so
 * does a missing key.
 */
package com.ellano.wecharge.pay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回结果的封装：resultStatus 为状态码（9000 成功，6001 用户取消），result 为同步返回的支付结果。
 */
public class PayResult {
    private String resultStatus;
    private String resultInfo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        resultInfo = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return resultInfo;
    }
}
