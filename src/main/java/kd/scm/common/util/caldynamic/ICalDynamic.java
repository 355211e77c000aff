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

    /** 未对账金额（含税）unmatchamt：价税合计按 未对账数量/数量 折算 */
    void calEntryUnmatchAmt(DynamicObject bill, String entryKey);

    /** 未对账金额（不含税）unmatchamount：金额按 未对账数量/数量 折算 */
    void calEntryUnmatchAmount(DynamicObject bill, String entryKey);
}
