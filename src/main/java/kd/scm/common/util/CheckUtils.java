/*
 * Tells whether a source bill type is exactly pur_instock.
 */
package kd.scm.common.util;

/**
 * 对账
 */
public class CheckUtils {

    /** 源单类型是否采购入库单 */
    public static boolean isPurInstock(String srcBillType) {
        return "pur_instock".equals(srcBillType);
    }
}
