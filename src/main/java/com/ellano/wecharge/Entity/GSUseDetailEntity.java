/*
 * Immutable name/value pair for one row of the payment result screen, set once through the
 * constructor.
 */
package com.ellano.wecharge.Entity;

/**
 * Des:支付结果页的一行（名称、值）
 */
public class GSUseDetailEntity {

    private String usedetailName;
    private String usedetailValue;

    public GSUseDetailEntity(String usedetailName, String usedetailValue) {
        this.usedetailName = usedetailName;
        this.usedetailValue = usedetailValue;
    }

    public String getUsedetailName() {
        return usedetailName;
    }

    public String getUsedetailValue() {
        return usedetailValue;
    }
}
