/*
 * Holds the single-letter status codes stored on bills, read as strings through getVal.
 */
package kd.scm.common.enums;

/**
 * 单据状态：暂存（已保存未审核）、已审核
 */
public enum BillStatusEnum {
    SAVE("A"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
