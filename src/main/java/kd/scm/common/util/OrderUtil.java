/*
 * Maintains purchase order quantities and links. writeReavailableqty recomputes each material
 * row's remaining available quantity in base and order units, and the two updateOrderCfmStatus
 * methods call it without or with saving. Other methods copy statuses and cumulative quantities
 * from JD and self-mall purchase orders back to mal_order rows, send orders to EAS, and find
 * orders by entry id to pick the bills that write back. Return quantities are written back through
 * RecOrInvWriteBackUtil.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import outside.EasService;

/**
 * 采购订单
 */
public class OrderUtil {
    /**
     * Base quantities that consume availability; writeReavailableqty takes the largest of them,
     * not their sum.
     */
    private static final String[] USED_BASE_QTYS = {"relateoutstockbaseqty", "sumoutstockbaseqty", "sumreceiptbaseqty",
            "suminstockbaseqty", "schedulebaseqty"};
    /**
     * Cumulative entry quantities copied field by field from a purchase order row to its mall
     * order row.
     */
    private static final String[] MAL_ENTRY_QTYS = {"sumreceiptqty", "suminstockqty", "sumrecretqty", "suminstockretqty"};

    /**
     * 可用余量：每行 基本单位余量 basereavailableqty = 上限 - 已用 + 退回，不小于0。
     * 上限：控制数量（iscontrolqty）且有发货上限时为 saloutbaseqtyup，否则为 basicqty；
     * 已用：关联出库、出库、收货、入库、交货计划基本数量中的最大者（同一批货物在各环节只算一次）；
     * 退回：退货基本数量 sumrefundbaseqty 加拒收数量 sumrejqty（折为基本单位）。
     * reavailableqty 是同一余量按本行 数量/基本数量 折回订单单位。isSave 为 true 时直接保存订单。
     */
    public static void writeReavailableqty(DynamicObject[] orders, boolean isSave) {
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = row.getBigDecimal("qty");
                BigDecimal baseQty = row.getBigDecimal("basicqty");
                BigDecimal upper = row.getBigDecimal("saloutbaseqtyup");
                // The shipping upper limit replaces basicqty only when quantity control is on and
                // the limit is positive; a zero limit falls back to basicqty.
                BigDecimal cap = row.getBoolean("iscontrolqty") && upper.signum() > 0 ? upper : baseQty;
                BigDecimal used = BigDecimal.ZERO;
                for (String field : USED_BASE_QTYS) {
                    // The maximum counts goods moving through several stages once: outstock 5,
                    // receipt 8 and instock 8 give 8 used, not 21.
                    used = used.max(row.getBigDecimal(field));
                }
                // Rejected quantity is in order units and is scaled by basicqty/qty, e.g. 2
                // rejected with qty 10 and basicqty 20 adds 4.
                BigDecimal back = row.getBigDecimal("sumrefundbaseqty").add(convert(row.getBigDecimal("sumrejqty"), baseQty, qty));
                // Example: cap 20, used 8, refund 1 and rejection 4 give 20 - 8 + 5 = 17; a
                // negative result is clamped to 0.
                BigDecimal available = cap.subtract(used).add(back).max(BigDecimal.ZERO);
                row.set("basereavailableqty", available);
                // The order-unit value scales back by qty/basicqty: 17 base with qty 10 and
                // basicqty 20 gives 8.5.
                row.set("reavailableqty", convert(available, qty, baseQty));
            }
        }
        if (isSave) {
            SaveServiceHelper.update(orders);
        }
    }

    /** value × to / from, the value itself where the row has no ratio */
    private static BigDecimal convert(BigDecimal value, BigDecimal to, BigDecimal from) {
        // A zero qty or basicqty, or equal quantities, leave the value unchanged, which also
        // avoids dividing by zero.
        if (to.signum() == 0 || from.signum() == 0 || to.compareTo(from) == 0) {
            return value;
        }
        // The division keeps ten decimals with half-up rounding and then strips trailing zeros. A
        // negative scale such as 2E+1 is reset to scale 0, so the value prints as 20.
        BigDecimal result = value.multiply(to).divide(from, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * 商城订单（京东、自营）的采购订单回写商城订单（mal_order，分录按来源分录 srcentryid）：
     * 表头的确认状态、物流状态，分录的物流状态和累计收货、入库、退货数量。
     */
    public static void updateMalOrderByOrder(DynamicObject[] purOrders) {
        Map<Long, DynamicObject> malOrders = new LinkedHashMap<>();
        for (DynamicObject order : purOrders) {
            String srctype = order.getString("srctype");
            // Only the JD and self-mall source types refer to mall orders; all other orders are
            // skipped.
            if (!PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equals(srctype) && !PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal().equals(srctype)) {
                continue;
            }
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String srcBillId = row.getString("srcbillid");
                // Rows whose srcbillid is blank or not numeric are skipped.
                if (!StringUtils.isNumeric(srcBillId)) {
                    continue;
                }
                // Each mall order is loaded once and shared by every row that refers to it, so
                // changes accumulate on one object. A missing order is not cached and is looked up
                // again for each row that refers to it.
                DynamicObject malOrder = malOrders.computeIfAbsent(Long.valueOf(srcBillId), id -> {
                    DynamicObject[] found = BusinessDataServiceHelper.load("mal_order", "", new QFilter("id", "=", id).toArray());
                    return found.length == 0 ? null : found[0];
                });
                if (malOrder == null) {
                    continue;
                }
                // Header statuses come from each referring purchase order in turn, so the last one
                // processed wins.
                malOrder.set("cfmstatus", order.getString("cfmstatus"));
                malOrder.set("logstatus", order.getString("logstatus"));
                for (DynamicObject malRow : malOrder.getDynamicObjectCollection("entryentity")) {
                    // Rows match when the mall row key, as text, equals srcentryid.
                    if (String.valueOf(malRow.getPkValue()).equals(row.getString("srcentryid"))) {
                        malRow.set("rowlogstatus", row.getString("rowlogstatus"));
                        for (String field : MAL_ENTRY_QTYS) {
                            malRow.set(field, row.getBigDecimal(field));
                        }
                    }
                }
            }
        }
        // Each loaded mall order is saved once, after all purchase orders have been processed.
        if (!malOrders.isEmpty()) {
            SaveServiceHelper.save(malOrders.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 在EAS创建订单：按主键读取单据，每张单据带供应商编码和分录（物料编码、数量、含税单价、价税合计，
     * 以及 extEntryPro 中的扩展分录字段：本单字段名 → EAS字段名），交给EAS。返回EAS的结果。
     */
    public static Object synCreateEasOrder(List<Object> pks, String entityKey, Map<String, String> extEntryPro) {
        List<Map<String, Object>> orders = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityKey, "", new QFilter("id", "in", pks).toArray())) {
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", bill.getPkValue());
            order.put("billno", bill.getString("billno"));
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // A missing supplier or material is sent as an empty number.
            order.put("supplier", supplier == null ? "" : supplier.getString("number"));
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                Map<String, Object> entry = new LinkedHashMap<>();
                DynamicObject material = row.getDynamicObject("material");
                entry.put("material", material == null ? "" : material.getString("number"));
                entry.put("qty", row.getBigDecimal("qty"));
                entry.put("taxprice", row.getBigDecimal("taxprice"));
                entry.put("taxamount", row.getBigDecimal("taxamount"));
                // Each extension maps a local row field to an EAS key, e.g. note→remark puts the
                // row's note under remark; an EAS key equal to a fixed key overwrites it.
                extEntryPro.forEach((field, easField) -> entry.put(easField, row.get(field)));
                entries.add(entry);
            }
            order.put("entries", entries);
            orders.add(order);
        }
        return EasService.createPurOrders(orders);
    }

    /** 订单数量变化后：各行可用余量重算（不保存，由调用方保存） */
    public static void updateOrderCfmStatus(DynamicObject[] orders) {
        writeReavailableqty(orders, false);
    }

    /** 订单数量变化后：各行可用余量重算，订单保存 */
    public static void updateOrderCfmStatusByOrders(DynamicObject[] orders) {
        writeReavailableqty(orders, true);
    }

    /** 含这些订单分录（poentryid）的采购订单，没有时为空数组 */
    public static DynamicObject[] getOrdersByPoEntryIdS(String selectFields, Set<String> poEntryIds) {
        // A copy is used so that removing null leaves the caller's set intact; an empty set
        // returns without querying.
        Set<String> ids = new HashSet<>(poEntryIds);
        ids.remove(null);
        return ids.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("pur_order", selectFields, new QFilter("materialentry.poentryid", "in", ids).toArray());
    }

    /** 要反写订单的单据：表头数据中有的（按小写单据编号），且有分录关联到已有的采购订单分录 */
    public static List<DynamicObject> getWriteBackObjesByOrder(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap, String entryKey) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Set<String> poEntryIds = new HashSet<>();
            bill.getDynamicObjectCollection(entryKey).forEach(row -> poEntryIds.add(row.getString("poentryid")));
            // The bill number is lowercased before the lookup, so headDataMap keys must be
            // lowercase. Each bill runs its own order query.
            if (headDataMap.containsKey(bill.getString("billno").toLowerCase()) && getOrdersByPoEntryIdS("id", poEntryIds).length > 0) {
                result.add(bill);
            }
        }
        return result;
    }

    /** 退货数量反写订单：fields 中各订单分录字段加（action 为 audit）或减各行 |数量|，对应的基本数量字段（qty→baseqty）加减 |基本数量| */
    public static void writeBackOrderReturnInfo(List<DynamicObject> bills, List<String> fields, String entryKey, String action) {
        for (String field : fields) {
            // The base field is named by replacing "qty", e.g. sumreturnqty becomes
            // sumreturnbaseqty; each field is written back in a separate call.
            RecOrInvWriteBackUtil.writeBack(bills, entryKey, action, field.replace("qty", "baseqty"), field, false, false);
        }
    }
}
