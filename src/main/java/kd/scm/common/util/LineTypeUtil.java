/*
 * Tells whether a row's line type controls by amount (controlcriterion "2"); a row with no line
 * type counts as not amount-controlled.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行类型（bd_linetype）
 */
public class LineTypeUtil {
    /** 控制标准：1 数量，2 金额 */
    private static final String AMOUNT_CONTROL = "2";

    /** 该分录行的行类型是否按金额控制 */
    public static boolean isAmountLineTypeControlCriterion(DynamicObject row) {
        DynamicObject lineType = row.getDynamicObject("linetype");
        return lineType != null && AMOUNT_CONTROL.equals(lineType.getString("controlcriterion"));
    }
}
