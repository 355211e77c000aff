/*
 * Holds one logistics status code, read as a string through getVal.
 */
package kd.scm.common.enums;

/**
 * 物流状态
 */
public enum LogisticsStatusEnum {
    ALLOUTSTOCK("C");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
