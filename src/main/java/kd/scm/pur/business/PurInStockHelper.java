/*
 * Helpers for receipt and in-stock bills. One marks unconfirmed bills as auto-confirmed both in
 * memory and in storage. One recomputes the header tax totals of a saved pur_instock bill from its
 * entries and updates it. One updates the given bills.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 收货、入库单
 */
public class PurInStockHelper {

    /** 未确认（确认状态为空或 A）的单据改为自动确认，存储中的单据只改确认状态 */
    public static void updateAutoConfirmStatus(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String cfmStatus = bill.getString("cfmstatus");
            // Only a blank or "A" status moves to auto-confirmed; any other status is kept. Both
            // the caller's object and the stored copy are set, so they agree even if the caller
            // does not save.
            if (StringUtils.isBlank(cfmStatus) || "A".equals(cfmStatus)) {
                bill.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
                // The stored copy is loaded with only cfmstatus. A bill with no stored row is
                // changed in memory only.
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getDynamicObjectType().getName(), "cfmstatus",
                        new QFilter("id", "=", bill.getPkValue()).toArray());
                if (stored != null) {
                    stored.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
                    SaveServiceHelper.update(new DynamicObject[] {stored});
                }
            }
        }
    }

    /** 已保存的入库单（按id；尚未保存的没有）重算表头税额、价税合计并保存 */
    public static void tryExecuteInStockUpdate(String billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pur_instock", "", new QFilter("id", "=", billId).toArray());
        // An id with no saved bill, such as a new one, leaves nothing to update.
        if (bill == null) {
            return;
        }
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // The totals are plain sums of the entry values with no rounding. Example: entry tax 13
        // and 26 give sumtax 39.
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            tax = tax.add(row.getBigDecimal("tax"));
            taxAmount = taxAmount.add(row.getBigDecimal("taxamount"));
        }
        bill.set("sumtax", tax);
        bill.set("sumtaxamount", taxAmount);
        SaveServiceHelper.update(new DynamicObject[] {bill});
    }

    /** 保存单据（关键字段） */
    public static void proxySaveKeyUpdate(String entityKey, DynamicObject[] bills) {
        SaveServiceHelper.update(bills);
    }
}
