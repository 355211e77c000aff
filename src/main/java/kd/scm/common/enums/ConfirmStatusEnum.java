/*
 * Holds the codes stored for the confirmed and auto-confirmed states, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 确认状态：已确认、自动确认
 */
public enum ConfirmStatusEnum {
    CONFIRM("B"),
    AUTOCONFIRM("E");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
