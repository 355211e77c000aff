/*
 * Keeps scheduleqty and schedulebaseqty on source purchase order entries in step with delivery
 * schedule rows. Confirming a promise and closing or reopening rows both build signed deltas per
 * row. Each row is resolved to its source order entry through srcEntryId, and add merges the
 * deltas per entry. writeBack then loads, adjusts and saves the affected orders in one pass. Rows
 * whose source entry cannot be resolved are dropped.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 交货计划对采购订单排程数量（scheduleqty、schedulebaseqty）的回写。
 * 交货计划行计入订单排程的数量：承诺状态 A、C 为计划数量 qty（basicqty），B、D 为承诺数量 promiseqty（promisebasicqty）。
 */
public class PurDeliveryScheduleHelper {

    /** 列表选中行（ListSelectedRowCollection 的 JSON）的分录主键；空串为空集 */
    public static Set<Long> assembleSelectRowIds(String listSelectedRowCollection) {
        Set<Long> ids = new HashSet<>();
        if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
            return ids;
        }
        // Rows without an entry key are ignored. The cast expects the deserialized entry key to be
        // a Long.
        for (ListSelectedRow row : SerializationUtils.fromJsonString(listSelectedRowCollection, ListSelectedRowCollection.class)) {
            if (row.getEntryPrimaryKeyValue() != null) {
                ids.add((Long) row.getEntryPrimaryKeyValue());
            }
        }
        return ids;
    }

    /**
     * 确认排程：选中的、按计划数量计入排程（状态 A、C）且与计划不符（ismeets 为否）的行，改按承诺数量计入，
     * 即源订单分录排程数量加上（flag 为真）或减去 承诺数量 - 计划数量。
     */
    public static void promiseWriteBackScheduleQty(DynamicObject[] bills, Set<Long> selectedEntryIds, Boolean flag) {
        Map<Long, BigDecimal[]> adjust = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String status = row.getString("promisestatus");
                // A row is skipped when it is unselected, already meets the plan (ismeets), or is
                // not counted by plan quantity (status other than A or C).
                if (!selectedEntryIds.contains(row.getLong("id")) || row.getBoolean("ismeets") || !("A".equals(status) || "C".equals(status))) {
                    continue;
                }
                // The delta moves the counted quantity from plan to promise. Example: qty 100 and
                // promiseqty 80 add -20 when flag is true and +20 when it is false.
                BigDecimal qty = row.getBigDecimal("promiseqty").subtract(row.getBigDecimal("qty"));
                BigDecimal baseQty = row.getBigDecimal("promisebasicqty").subtract(row.getBigDecimal("basicqty"));
                add(adjust, srcEntryId(row), flag ? qty : qty.negate(), flag ? baseQty : baseQty.negate());
            }
        }
        writeBack(adjust);
    }

    /**
     * 行关闭（isClose）或反关闭：entryIds 中的行未出库的排程数量 max(计入排程的数量 - 关联出库数量, 0)
     * 从源订单分录的排程数量扣除或加回。
     */
    public static void writeBackScheduleQty(DynamicObject[] bills, Set<Long> entryIds, Boolean isClose) {
        Map<Long, BigDecimal[]> adjust = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                String status = row.getString("promisestatus");
                boolean byPlan = "A".equals(status) || "C".equals(status);
                boolean byPromise = "B".equals(status) || "D".equals(status);
                // Rows with a status outside A–D count nothing.
                BigDecimal qty = byPlan ? row.getBigDecimal("qty") : byPromise ? row.getBigDecimal("promiseqty") : BigDecimal.ZERO;
                BigDecimal baseQty = byPlan ? row.getBigDecimal("basicqty") : byPromise ? row.getBigDecimal("promisebasicqty") : BigDecimal.ZERO;
                // Only the unshipped part moves. Example: 50 counted and relateoutstockqty 30 give
                // 20, subtracted on close and added on reopen. Shipping at or above the counted
                // quantity gives 0.
                qty = qty.subtract(row.getBigDecimal("relateoutstockqty")).max(BigDecimal.ZERO);
                baseQty = baseQty.subtract(row.getBigDecimal("relateoutstockbasicqty")).max(BigDecimal.ZERO);
                add(adjust, srcEntryId(row), isClose ? qty.negate() : qty, isClose ? baseQty.negate() : baseQty);
            }
        }
        writeBack(adjust);
    }

    /** the source order entry's id: srcentryid, else the order entry whose poentryid the row names */
    private static long srcEntryId(DynamicObject row) {
        String srcEntryId = row.getString("srcentryid");
        // A present srcentryid must be numeric text, or parseLong throws.
        if (srcEntryId != null && !srcEntryId.isEmpty()) {
            return Long.parseLong(srcEntryId);
        }
        String poEntryId = row.getString("poentryid");
        if (poEntryId == null || poEntryId.isEmpty()) {
            return 0L;
        }
        // The fallback loads purchase orders holding an entry with the row's poentryid, one load
        // per such row. The first matching entry wins, and 0 marks the row as unresolved.
        for (DynamicObject order : BusinessDataServiceHelper.load("pur_order", "", new QFilter("materialentry.poentryid", "=", poEntryId).toArray())) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                if (poEntryId.equals(entry.getString("poentryid"))) {
                    return entry.getLong("id");
                }
            }
        }
        return 0L;
    }

    private static void add(Map<Long, BigDecimal[]> adjust, long entryId, BigDecimal qty, BigDecimal baseQty) {
        // Entry 0 (unresolved) is dropped. Rows sharing one source entry are summed, for example
        // +5 and -2 give +3.
        if (entryId == 0L) {
            return;
        }
        BigDecimal[] sum = adjust.computeIfAbsent(entryId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
        sum[0] = sum[0].add(qty);
        sum[1] = sum[1].add(baseQty);
    }

    private static void writeBack(Map<Long, BigDecimal[]> adjust) {
        if (adjust.isEmpty()) {
            return;
        }
        // Only orders holding an adjusted entry are loaded. Deltas are added to the stored values,
        // so running the same call twice applies them twice.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "", new QFilter("materialentry.id", "in", adjust.keySet()).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal[] add = adjust.get(entry.getLong("id"));
                if (add != null) {
                    entry.set("scheduleqty", entry.getBigDecimal("scheduleqty").add(add[0]));
                    entry.set("schedulebaseqty", entry.getBigDecimal("schedulebaseqty").add(add[1]));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
