/*
 * Codes for a purchase order's srctype; OrderUtil uses the JD and self-mall values to select mall
 * orders.
 */
package kd.scm.common.enums;

/**
 * 采购订单来源类型：ERP、京东商城、自营商城
 */
public enum PurOrderSrcTypeEnum {
    PUR_ORDER_SRC_TYPE_ERP("0"),
    PUR_ORDER_SRC_TYPE_JD("1"),
    PUR_ORDER_SRC_TYPE_SELF("2");

    private final String val;

    PurOrderSrcTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
