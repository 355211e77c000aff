/*
 * Holds the invoice check status code, read as a string through getVal.
 */
package kd.scm.common.invcloud.enums;

/**
 * 发票查验状态
 */
public enum InvCheckStatusEnum {
    PASS("1");

    private final String val;

    InvCheckStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
