package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额计算
 */
public interface ICalDynamic {

    /** recalculates the values of one entry row that depend on the changed field */
    void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex);

    /** recalculates the header totals from the entry rows */
    void calSum(DynamicObject bill, String entryKey);
}
