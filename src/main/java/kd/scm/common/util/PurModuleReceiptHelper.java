/*
 * Supports simulated delivery bills in two ways. It fills empty receiving-warehouse fields on
 * entry rows from the bill supplier's warehouse. It also recomputes the delivered quantity on the
 * outsourcing lists the rows come from, reading each list id from srcbillid and summing across
 * every delivery bill that references those lists. The totals replace the old values, so repeating
 * a call gives the same figures.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模拟送货单（pur_moduledelivery）：收货仓库，及送货数量回写委外清单（pur_modulelist）
 */
public class PurModuleReceiptHelper {

    /** 未填收货仓库的行取单据供应商的仓库（bd_warehouse.supplier）及其默认仓位 */
    public static void setwarehousebysupplierid(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject warehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", "id,location",
                    new QFilter("supplier", "=", bill.getLong("supplier_id")).toArray());
            // A supplier without a warehouse leaves every row of that bill untouched.
            if (warehouse == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                if (row.get("recwarehouse") == null) {
                    row.set("recwarehouse", warehouse.getPkValue());
                    // The warehouse's location id is stored both as a number and, in
                    // recwarehouselocid, as its text form.
                    row.set("reclocation", warehouse.getLong("location"));
                    row.set("recwarehouselocid", String.valueOf(warehouse.getLong("location")));
                }
            }
        }
    }

    /**
     * 委外清单的已送货数量 deliveryqty：重算为来源是它（行的 srcbillid）的模拟送货单行的数量合计。
     * "audit" 计入这些单据，"unaudit" 不计入（反审核后不再占用）。
     */
    public static void writeBackModuleDeliverySubQty(String opKey, DynamicObject[] bills) {
        Set<String> listIds = new HashSet<>();
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String srcBillId = row.getString("srcbillid");
                if (srcBillId != null && !srcBillId.isEmpty()) {
                    listIds.add(srcBillId);
                }
            }
        }
        // Rows without a source list contribute nothing, and with no list ids there is nothing to
        // load or save.
        if (listIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> delivered = new HashMap<>();
        for (DynamicObject delivery : BusinessDataServiceHelper.load("pur_moduledelivery", "", new QFilter("materialentry.srcbillid", "in", listIds).toArray())) {
            // On unaudit the bills being processed drop out of the sum; e.g. list 5 fed by bill X
            // (qty 3) and bill Y (qty 2) ends at 3 when Y is unaudited.
            if ("unaudit".equals(opKey) && billIds.contains(delivery.getPkValue())) {
                continue;
            }
            for (DynamicObject row : delivery.getDynamicObjectCollection("materialentry")) {
                if (listIds.contains(row.getString("srcbillid"))) {
                    // srcbillid must parse as a long, because the map is keyed by the list's
                    // numeric primary key.
                    delivered.merge(Long.valueOf(row.getString("srcbillid")), row.getBigDecimal("qty"), BigDecimal::add);
                }
            }
        }
        DynamicObject[] lists = BusinessDataServiceHelper.load("pur_modulelist", "", new QFilter("id", "in", listIds).toArray());
        for (DynamicObject list : lists) {
            // A list no longer referenced by any counted row gets zero instead of keeping its old
            // figure.
            list.set("deliveryqty", delivered.getOrDefault((Long) list.getPkValue(), BigDecimal.ZERO));
        }
        SaveServiceHelper.save(lists);
    }
}
