/*
 * Applies sales out-stock effects to purchasing. It reads per-org boolean parameters, maps
 * extension fields, and writes quantities back. Closing or reopening rows moves each row's
 * unreceived remainder into purchase order entries by poentryid, and into delivery schedule
 * entries by dsentryid. getPoEntryIdBasicQtyMap builds out-stock basic totals per order entry and
 * updateSrcOrderData stores them, so callers run them in that order. closePurSaloutStock
 * recomputes received and in-stock totals from audited receipts and in-stock bills, then opens or
 * closes rows. Conversions to basic units use each row's own basicqty / qty ratio.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 销售出库相关的采购参数，及销售出库单对采购订单、交货计划的回写
 */
public class PurSalOutStockHelper {

    /** 各组织的自动到货参数（autoreceiptbill） */
    public static Map<Long, Boolean> verifyAutoReceiptBill(Collection<Long> orgIds) {
        return getOrgBooleanParam("autoreceiptbill", orgIds);
    }

    /** 各组织的自动收货参数（autoreceiptnoticebill） */
    public static Map<Long, Boolean> verifyAutoReceiptNoticeBill(Collection<Long> orgIds) {
        return getOrgBooleanParam("autoreceiptnoticebill", orgIds);
    }

    /** each org's value of the parameter (scm_param): its own, else the one without org, else false */
    private static Map<Long, Boolean> getOrgBooleanParam(String name, Collection<Long> orgIds) {
        Map<Long, String> values = new HashMap<>();
        for (DynamicObject param : QueryServiceHelper.query("scm_param", "org,value", new QFilter("name", "=", name).toArray())) {
            // An org of 0 marks the value that other orgs fall back on. When one org has several
            // rows, the last one read wins.
            values.put(param.getLong("org"), param.getString("value").trim());
        }
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            // parseBoolean is true only for "true" in any case. A missing value, meaning null,
            // gives false. Example: an org holding "TRUE" gives true, and an org with no row while
            // org 0 holds "false" gives false.
            result.put(orgId, Boolean.parseBoolean(values.getOrDefault(orgId, values.get(0L))));
        }
        return result;
    }

    /** 随订单自动同步到销售出库单的扩展分录字段：出库单分录字段 → 订单分录字段 */
    public static Map<String, String> assembleAutoExtEntryPro() {
        // Keys carry the materialentry prefix of the out-stock bill; values are plain order entry
        // field names.
        Map<String, String> extEntryPro = new LinkedHashMap<>();
        extEntryPro.put("materialentry.rcvpersonname", "rcvpersonname");
        extEntryPro.put("materialentry.rcvpersontel", "rcvpersontel");
        extEntryPro.put("materialentry.deliaddr", "deliaddr");
        return extEntryPro;
    }

    /**
     * 行关闭（isClose）或反关闭销售出库单分录：每行未收完的数量 min(数量 - 已入库, 数量 - 已收货)（不小于0）
     * 从关联的采购订单分录（poentryid）的关联出库数量 relateoutstockqty、累计出库数量 sumoutstockqty 扣除或加回；
     * 来自交货计划（dsentryid）的行同样回写交货计划分录的 relateoutstockqty、relateoutstockbasicqty（按本行 基本数量/数量 折算）。
     */
    public static void writeBackRelateOutStockQty(List<DynamicObject> rows, Boolean isClose) {
        Map<String, BigDecimal> orderQty = new HashMap<>();
        Map<Long, BigDecimal[]> scheduleQty = new HashMap<>();
        for (DynamicObject row : rows) {
            BigDecimal remain = remainQty(row);
            // Rows already fully received or stocked in have nothing to move.
            if (remain.signum() == 0) {
                continue;
            }
            // Close subtracts and reopen adds. Example: qty 10, suminstockqty 3 and sumreceiptqty
            // 6 give min(7, 4) = 4, so close sends -4.
            BigDecimal signed = isClose ? remain.negate() : remain;
            String poEntryId = row.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty()) {
                // Rows sharing a poentryid are summed into one delta.
                orderQty.merge(poEntryId, signed, BigDecimal::add);
            }
            // A present dsentryid must be numeric text, or parseLong throws.
            long dsEntryId = toLong(row.getString("dsentryid"));
            if (dsEntryId != 0L) {
                BigDecimal[] qtys = scheduleQty.computeIfAbsent(dsEntryId, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                qtys[0] = qtys[0].add(signed);
                // The basic delta uses this row's ratio. Example: -4 with basicqty 20 and qty 10
                // gives -8.
                qtys[1] = qtys[1].add(toBasic(row, signed));
            }
        }
        if (!orderQty.isEmpty()) {
            DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "", new QFilter("materialentry.poentryid", "in", orderQty.keySet()).toArray());
            for (DynamicObject order : orders) {
                for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                    // Order entries are matched by their poentryid text. Each entry carrying that
                    // value gets the delta in both relateoutstockqty and sumoutstockqty.
                    BigDecimal add = orderQty.get(entry.getString("poentryid"));
                    if (add != null) {
                        entry.set("relateoutstockqty", entry.getBigDecimal("relateoutstockqty").add(add));
                        entry.set("sumoutstockqty", entry.getBigDecimal("sumoutstockqty").add(add));
                    }
                }
            }
            SaveServiceHelper.save(orders);
        }
        if (!scheduleQty.isEmpty()) {
            // Schedule entries are matched by entry id, and each gets the summed delta in both
            // fields.
            DynamicObject[] schedules = BusinessDataServiceHelper.load("pur_deliveryschedule", "", new QFilter("materialentry.id", "in", scheduleQty.keySet()).toArray());
            for (DynamicObject schedule : schedules) {
                for (DynamicObject entry : schedule.getDynamicObjectCollection("materialentry")) {
                    BigDecimal[] add = scheduleQty.get(entry.getLong("id"));
                    if (add != null) {
                        entry.set("relateoutstockqty", entry.getBigDecimal("relateoutstockqty").add(add[0]));
                        entry.set("relateoutstockbasicqty", entry.getBigDecimal("relateoutstockbasicqty").add(add[1]));
                    }
                }
            }
            SaveServiceHelper.save(schedules);
        }
    }

    /**
     * 给定出库单所关联的订单分录（poentryid）上，该状态的全部销售出库单的出库基本数量合计：
     * SAVE 为所有已保存的出库单（含已审核），AUDIT 为已审核的。未关闭的行算基本数量，已关闭的行只算已收完的部分。
     */
    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(DynamicObject[] bills, BillStatusEnum status) {
        Set<String> poEntryIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (poEntryId != null && !poEntryId.isEmpty()) {
                    poEntryIds.add(poEntryId);
                }
            }
        }
        Map<String, BigDecimal> result = new HashMap<>();
        if (poEntryIds.isEmpty()) {
            return result;
        }
        // Every requested entry starts at zero. An entry with no remaining out-stock rows
        // therefore still gets a key, and updateSrcOrderData writes 0 for it.
        poEntryIds.forEach(id -> result.put(id, BigDecimal.ZERO));
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds);
        // Any status other than AUDIT adds no status condition, so every stored out-stock bill is
        // counted.
        if (status == BillStatusEnum.AUDIT) {
            filter.and("billstatus", "=", status.getVal());
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load("pur_saloutstock", "", filter.toArray())) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                // Loaded bills can hold rows for other order entries, and those are skipped.
                if (result.containsKey(poEntryId)) {
                    // A closed row ("B") counts only what was received. Example: basicqty 20, qty
                    // 10 and remainder 4 give 8 closed, so it adds 12. An open row adds its full
                    // basicqty.
                    BigDecimal closed = "B".equals(row.getString("entrystatus")) ? toBasic(row, remainQty(row)) : BigDecimal.ZERO;
                    result.merge(poEntryId, row.getBigDecimal("basicqty").subtract(closed), BigDecimal::add);
                }
            }
        }
        return result;
    }

    /** 写订单分录（poentryid）的出库基本数量：SAVE 写关联出库基本数量 relateoutstockbaseqty，AUDIT 写累计出库基本数量 sumoutstockbaseqty */
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryIdToBaseQty, BillStatusEnum status) {
        if (poEntryIdToBaseQty.isEmpty()) {
            return;
        }
        // The value is set, not added, because the map already holds the full total.
        String field = status == BillStatusEnum.AUDIT ? "sumoutstockbaseqty" : "relateoutstockbaseqty";
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load("pur_order", "", new QFilter("materialentry.poentryid", "in", poEntryIdToBaseQty.keySet()).toArray())) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = poEntryIdToBaseQty.get(entry.getString("poentryid"));
                if (qty != null) {
                    entry.set(field, qty);
                }
            }
            changed.add(order);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** 出库单行未收完的数量：min(数量 - 已入库数量, 数量 - 已收货数量)，不小于0 */
    private static BigDecimal remainQty(DynamicObject row) {
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal notInStock = qty.subtract(row.getBigDecimal("suminstockqty"));
        BigDecimal notReceived = qty.subtract(row.getBigDecimal("sumreceiptqty"));
        // Example: qty 10, in-stock 3 and received 6 give min(7, 4) = 4. Quantities above qty give
        // 0.
        return notInStock.min(notReceived).max(BigDecimal.ZERO);
    }

    /** 本行单位的数量折为基本数量（按本行 基本数量/数量） */
    private static BigDecimal toBasic(DynamicObject row, BigDecimal qty) {
        BigDecimal rowQty = row.getBigDecimal("qty");
        if (rowQty.signum() == 0) {
            // A zero qty has no ratio, so the quantity is returned unconverted.
            return qty;
        }
        // Rounds half-up to 10 decimals, then trims the scale as in plain. Example: 4 × 20 / 10
        // gives 8.
        BigDecimal basic = qty.multiply(row.getBigDecimal("basicqty")).divide(rowQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return basic.scale() < 0 ? basic.setScale(0) : basic;
    }

    private static long toLong(String text) {
        return text == null || text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /**
     * 收货单、入库单关联的销售出库分录（saloutentryid）：累计收货、入库数量按已审核的收货单、入库单（不含退货）重算；
     * 审核（audit）后收足或入足的分录关闭（entrystatus B），反审核（unaudit）后不足的重新打开（A）。
     */
    public static void closePurSaloutStock(DynamicObject[] bills, String opKey) {
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // A saloutentryid of 0 means the row is not linked and is skipped.
                if (row.getLong("saloutentryid") != 0L) {
                    entryIds.add(row.getLong("saloutentryid"));
                }
            }
        }
        if (entryIds.isEmpty()) {
            return;
        }
        DynamicObject[] saloutStocks = BusinessDataServiceHelper.load("pur_saloutstock", "", new QFilter("materialentry.id", "in", entryIds).toArray());
        for (DynamicObject saloutStock : saloutStocks) {
            for (DynamicObject row : saloutStock.getDynamicObjectCollection("materialentry")) {
                // The load returns whole bills, so their rows outside the linked ids are skipped.
                if (!entryIds.contains((Long) row.getPkValue())) {
                    continue;
                }
                // Both totals are recomputed from audited bills and set rather than added, so
                // repeated runs give the same values.
                BigDecimal received = sumAuditedQty("pur_receipt", row.getPkValue(), new QFilter("isreturn", "=", false));
                BigDecimal inStock = sumAuditedQty("pur_instock", row.getPkValue(), new QFilter("businessdirect", "!=", "return"));
                row.set("sumreceiptqty", received);
                row.set("suminstockqty", inStock);
                // A row is full when the larger of received and in-stock reaches qty. Example: qty
                // 10, received 10 and in-stock 4 make it full.
                boolean full = received.max(inStock).compareTo(row.getBigDecimal("qty")) >= 0;
                // Only audit closes and only unaudit reopens. Any other opKey, or an audit that is
                // not full, just refreshes the totals.
                if ("audit".equals(opKey) && full) {
                    row.set("entrystatus", "B");
                } else if ("unaudit".equals(opKey) && !full) {
                    row.set("entrystatus", "A");
                }
            }
        }
        SaveServiceHelper.update(saloutStocks);
    }

    private static BigDecimal sumAuditedQty(String entity, Object saloutEntryId, QFilter notReturn) {
        BigDecimal sum = BigDecimal.ZERO;
        // Sums the quantity of rows linked to this out-stock entry on status "C" bills, with the
        // caller's filter excluding returns.
        QFilter filter = new QFilter("materialentry.saloutentryid", "=", saloutEntryId).and("billstatus", "=", "C").and(notReturn);
        for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.qty", filter.toArray())) {
            sum = sum.add(row.getBigDecimal("materialentry.qty"));
        }
        return sum;
    }
}
