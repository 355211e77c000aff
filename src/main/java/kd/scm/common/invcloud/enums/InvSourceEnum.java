/*
 * Holds the invoice source code, read as a string through getVal.
 */
package kd.scm.common.invcloud.enums;

/**
 * 发票来源
 */
public enum InvSourceEnum {
    INVOICECLOUD("1");

    private final String val;

    InvSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
