/*
 * Keeps per-order settlement records in step with reconciliation bills. One method flips the check
 * status of records found by order number, creating any that are missing. The other selects
 * records through a field-operator-value map and replaces their entries with the current
 * reconciliation rows for that order.
 */
package kd.scm.common.util.check;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 订单结算状态表（pur_ordercheck）：每张采购订单（按订单号 billno）一条，
 * 对账状态 checkstatus（A 未对账，B 已对账），分录为引用该订单的对账单行。
 */
public class OrderCheckUtil {
    /**
     * Entity key used by updateOrderCheckDataByPoBillNo; updateOrderCheckentry takes its entity
     * key as an argument instead.
     */
    private static final String ORDER_CHECK = "pur_ordercheck";

    /** 对账单保存后（audit）订单为已对账，删除对账单时（delete）为未对账；订单还没有结算状态的先建一条 */
    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String opKey) {
        for (String poBillNo : poBillNos) {
            DynamicObject orderCheck = BusinessDataServiceHelper.loadSingle(ORDER_CHECK, "id,billno,checkstatus",
                    new QFilter("billno", "=", poBillNo).toArray());
            if (orderCheck == null) {
                orderCheck = BusinessDataServiceHelper.newDynamicObject(ORDER_CHECK);
                orderCheck.set("billno", poBillNo);
            }
            // Any opKey except delete sets B; each order number is saved on its own, so a repeated
            // number reuses the record saved just before.
            orderCheck.set("checkstatus", "delete".equals(opKey) ? "A" : "B");
            SaveServiceHelper.save(new DynamicObject[] {orderCheck});
        }
    }

    /** 按条件（字段 → 比较符 → 值，各条件同时满足）选出的结算状态表，按现存对账单重建分录（作废行除外） */
    public static void updateOrderCheckentry(String entityKey, Map<String, Map<String, Object>> filterSpec) {
        QFilter filter = null;
        for (Map.Entry<String, Map<String, Object>> field : filterSpec.entrySet()) {
            for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
                QFilter next = new QFilter(field.getKey(), condition.getKey(), condition.getValue());
                // Conditions are joined with AND; e.g. {billno: {"=": "PO1"}} gives billno = PO1,
                // and an empty map leaves the filter null.
                filter = filter == null ? next : filter.and(next);
            }
        }
        DynamicObject[] orderChecks = BusinessDataServiceHelper.load(entityKey, "id,billno,entryentity",
                filter == null ? null : filter.toArray());
        for (DynamicObject orderCheck : orderChecks) {
            DynamicObjectCollection entries = orderCheck.getDynamicObjectCollection("entryentity");
            // Entries are cleared first so that removed or changed reconciliation rows do not
            // linger.
            entries.clear();
            DynamicObjectCollection checkRows = QueryServiceHelper.query("pur_check",
                    "billno,materialentry.id entryid,materialentry.poentryid poentryid,materialentry.qty qty,"
                            + "materialentry.taxamount taxamount,materialentry.entrystatus entrystatus",
                    new QFilter("materialentry.pobillno", "=", orderCheck.getString("billno")).toArray());
            for (DynamicObject checkRow : checkRows) {
                if ("E".equals(checkRow.getString("entrystatus"))) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                entry.set("checkbillno", checkRow.getString("billno"));
                entry.set("checkentryid", checkRow.get("entryid"));
                entry.set("poentryid", checkRow.getString("poentryid"));
                entry.set("qty", checkRow.getBigDecimal("qty"));
                entry.set("taxamount", checkRow.getBigDecimal("taxamount"));
            }
        }
        // All selected records are saved together after every one has been rebuilt.
        SaveServiceHelper.save(orderChecks);
    }
}
