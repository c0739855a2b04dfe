/*
 * Two-level mapping of the key-verify reply; getData().getData() gives the command hex that
 * ChargeHelper writes to the charger.
 */
package com.ellano.wecharge.Entity;

/**
 * 密钥验证返回 {"data":{"data":"<写入设备的指令hex>"}}.
 */
public class GSDataEntity {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String data;

        public String getData() {
            return data;
        }
    }
}
