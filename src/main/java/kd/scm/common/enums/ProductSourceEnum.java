/*
 * Holds the product source code as a string, for comparison with stored field values.
 */
package kd.scm.common.enums;

/**
 * 商品来源：京东商城（与采购订单来源类型的京东同值）
 */
public enum ProductSourceEnum {
    PRODUCTSOURCE_JD("1");

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
