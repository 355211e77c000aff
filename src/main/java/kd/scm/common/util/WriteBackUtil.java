/*
 * Recomputes the partially rejected quantity on purchase order entries. collect gathers received
 * and in-stock quantities from non-return receipts and in-stock bills, keyed by sales out-stock
 * entry. The out-stock quantities are then filled in, and each order row sums the shortfall over
 * its out-stock entries. The orders then go to OrderUtil.writeReavailableqty.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 部分拒收反写采购订单
 */
public class WriteBackUtil {

    /**
     * 重算订单行的拒收数量 sumrejqty：该行各销售出库分录的出库数量减去实收数量（收货单、入库单中较多者，不含退货），
     * 不小于0，不算编号在 billnos 中的单据（正被删除的）。拒收数量重算的是 poEntryIds 的行，reavailableEntryIds
     * 所在订单随后重算可用余量并保存。orders 为已加载的订单，null 时按分录加载。
     */
    public static void partRejWriteBack(ArrayList<Object> poEntryIds, ArrayList<Object> reavailableEntryIds, DynamicObject[] orders,
            ArrayList<String> billnos, String action) {
        Set<String> entryIds = new LinkedHashSet<>();
        poEntryIds.forEach(id -> entryIds.add(String.valueOf(id)));
        // Orders are loaded for both id lists, but sumrejqty is rewritten only for poEntryIds.
        Set<String> orderEntryIds = new LinkedHashSet<>(entryIds);
        reavailableEntryIds.forEach(id -> orderEntryIds.add(String.valueOf(id)));
        if (orderEntryIds.isEmpty()) {
            return;
        }
        // poentryid → 销售出库分录 → {出库数量, 收货数量, 入库数量}
        Map<String, Map<Long, BigDecimal[]>> deliveries = new HashMap<>();
        // Both maps share the same three-element arrays, so a quantity added for one out-stock
        // entry is seen from every order entry that points to it.
        Map<Long, BigDecimal[]> bySaloutEntry = new HashMap<>();
        collect(deliveries, bySaloutEntry, "pur_receipt", new QFilter("isreturn", "=", false), 1, entryIds, billnos);
        collect(deliveries, bySaloutEntry, "pur_instock", new QFilter("businessdirect", "!=", "return"), 2, entryIds, billnos);
        // Without any linked out-stock entry, the query is skipped and every rejected quantity
        // becomes zero.
        if (!bySaloutEntry.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("pur_saloutstock", "materialentry.id,materialentry.qty",
                    new QFilter("materialentry.id", "in", bySaloutEntry.keySet()).toArray())) {
                // Only ids in the key set are returned, so the lookup always finds an array; an
                // out-stock entry that no longer exists keeps zero and yields no rejection.
                bySaloutEntry.get(row.getLong("materialentry.id"))[0] = row.getBigDecimal("materialentry.qty");
            }
        }
        // Orders passed in are used as they are instead of being loaded by entry id.
        DynamicObject[] loaded = orders != null ? orders
                : BusinessDataServiceHelper.load("pur_order", "", new QFilter("materialentry.poentryid", "in", orderEntryIds).toArray());
        for (DynamicObject order : loaded) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (!entryIds.contains(row.getString("poentryid"))) {
                    continue;
                }
                BigDecimal rejected = BigDecimal.ZERO;
                for (BigDecimal[] qtys : deliveries.getOrDefault(row.getString("poentryid"), Map.of()).values()) {
                    // Per out-stock entry the rejection is max(0, out - max(received, in-stock));
                    // e.g. 10 out, 8 received and 6 in stock gives 2.
                    rejected = rejected.add(qtys[0].subtract(qtys[1].max(qtys[2])).max(BigDecimal.ZERO));
                }
                row.set("sumrejqty", rejected);
            }
        }
        OrderUtil.writeReavailableqty(loaded, true);
    }

    private static void collect(Map<String, Map<Long, BigDecimal[]>> deliveries, Map<Long, BigDecimal[]> bySaloutEntry, String entity, QFilter notReturn, int index,
            Set<String> entryIds, ArrayList<String> billnos) {
        QFilter filter = new QFilter("materialentry.poentryid", "in", entryIds).and(notReturn).and("billno", "not in", billnos);
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "materialentry.poentryid,materialentry.saloutentryid,materialentry.qty", filter.toArray())) {
            long saloutEntryId = row.getLong("materialentry.saloutentryid");
            // Rows not created from a sales out-stock entry (id 0) take no part.
            if (saloutEntryId == 0L) {
                continue;
            }
            BigDecimal[] qtys = bySaloutEntry.computeIfAbsent(saloutEntryId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            deliveries.computeIfAbsent(row.getString("materialentry.poentryid"), k -> new HashMap<>()).put(saloutEntryId, qtys);
            // index is 1 for receipt quantity and 2 for in-stock quantity; documents whose numbers
            // are in billnos were already excluded by the filter.
            qtys[index] = qtys[index].add(row.getBigDecimal("materialentry.qty"));
        }
    }
}
