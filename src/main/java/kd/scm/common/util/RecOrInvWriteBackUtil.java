/*
 * Writes receipt, in-stock and return quantities back onto purchase order entry rows. Each public
 * method picks a pair of cumulative fields on the order row and calls writeBack. writeBack groups
 * the document rows by poentryid, loads the orders that own those entries, adds or subtracts the
 * totals, and passes the orders to OrderUtil.updateOrderCfmStatusByOrders.
 * isRecOrInvWriteBackUpdate reads the switch that decides whether this way of writing back
 * applies.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收货、入库、退货反写采购订单（新反写方式）。开关是采购参数配置表 t_pur_updateparamconfig 中升级服务
 * PurRecOrInvWritebackUpdateUpgradeImpl 所置的那一行（FPARAMVALUE 为 Y 时启用）。
 * 按订单分录（poentryid）累加各行基本单位数量的绝对值（审核加，反审核减），订单单位数量由累计基本数量按物料的单位换算得出。
 */
public class RecOrInvWriteBackUtil {
    /**
     * FID of the t_pur_updateparamconfig row that holds the switch read by
     * isRecOrInvWriteBackUpdate.
     */
    private static final long WRITEBACK_UPDATE_PARAM_ID = 2178990697569332224L;

    public static boolean isRecOrInvWriteBackUpdate() {
        try (DataSet rows = DB.queryDataSet("RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate", new DBRoute("pur"),
                "select FPARAMVALUE from t_pur_updateparamconfig where FID = ?", new Object[] {WRITEBACK_UPDATE_PARAM_ID})) {
            // No row, or any value other than Y, means the switch is off; try-with-resources
            // closes the DataSet on every path.
            return rows.hasNext() && "Y".equals(rows.next().getString("FPARAMVALUE"));
        }
    }

    /** 入库单：累计入库数量 */
    public static void writeBackSumInstockQty(List<DynamicObject> instockBills, String action) {
        writeBack(instockBills, "materialentry", action, "suminstockbaseqty", "suminstockqty", false, true);
    }

    /** 收货单：累计收货数量；金额控制的行类型按价税合计反写 */
    public static void writeBackSumReceiveQtyOrAmount(List<DynamicObject> receipts, String action) {
        writeBack(receipts, "materialentry", action, "sumreceiptbaseqty", "sumreceiptqty", true, true);
    }

    /** 退货：收货单（退料）写累计退料数量，入库单、退货单写累计退库数量；补单退货（replenishtype 1）另写退补数量 */
    public static void writeBackPurOrderSumRetQty(List<DynamicObject> bills, String action) {
        for (DynamicObject bill : bills) {
            List<DynamicObject> one = Collections.singletonList(bill);
            // The entity name decides the target fields bill by bill, and each bill is written
            // back on its own, so a list may mix receipts with in-stock or return bills.
            boolean receipt = bill.getDynamicObjectType().getName().startsWith("pur_receipt");
            writeBack(one, "materialentry", action, receipt ? "sumrecretbaseqty" : "suminstockretbaseqty",
                    receipt ? "sumrecretqty" : "suminstockretqty", false, true);
            if ("1".equals(bill.getString("replenishtype"))) {
                // For replenish type 1, the same quantities are counted a second time into the
                // refund fields.
                writeBack(one, "materialentry", action, "sumrefundbaseqty", "sumrefundqty", false, true);
            }
        }
    }

    /**
     * 各行的 |基本数量|（amountLines 时金额控制行取 |价税合计|）按订单分录汇总，加到（action 为 audit）或减去（其他）订单行的 baseField；
     * convert 时 qtyField 由新的累计基本数量换算，否则加减各行的 |数量|。订单随后保存。
     */
    static void writeBack(List<DynamicObject> bills, String entryKey, String action, String baseField, String qtyField,
            boolean amountLines, boolean convert) {
        // Only audit adds; every other action, such as unaudit or delete, subtracts the same
        // totals.
        BigDecimal sign = "audit".equals(action) ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Map<String, BigDecimal> baseQtys = new HashMap<>();
        Map<String, BigDecimal> qtys = new HashMap<>();
        Set<String> amountRows = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String poEntryId = row.getString("poentryid");
                if (StringUtils.isBlank(poEntryId)) {
                    continue;
                }
                boolean amount = amountLines && LineTypeUtil.isAmountLineTypeControlCriterion(row);
                if (amount) {
                    amountRows.add(poEntryId);
                }
                // Absolute values are summed, so two rows of 5 and -3 for entry 7 give 8, which
                // audit adds and any other action removes.
                baseQtys.merge(poEntryId, row.getBigDecimal(amount ? "taxamount" : "basicqty").abs(), BigDecimal::add);
                qtys.merge(poEntryId, row.getBigDecimal(amount ? "taxamount" : "qty").abs(), BigDecimal::add);
            }
        }
        // With no row linked to an order entry, no order is loaded.
        if (baseQtys.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "", new QFilter("materialentry.poentryid", "in", baseQtys.keySet()).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (!baseQtys.containsKey(poEntryId)) {
                    continue;
                }
                BigDecimal base = row.getBigDecimal(baseField).add(baseQtys.get(poEntryId).multiply(sign));
                row.set(baseField, base);
                // Once any row of an entry is amount-controlled, the order's quantity field takes
                // the same accumulated amount as the base field.
                if (amountRows.contains(poEntryId)) {
                    row.set(qtyField, base);
                } else if (convert) {
                    // The order-unit figure is recomputed from the whole new base total through
                    // CommonUtil.getDesQtyConv, rather than by adding the rows' own quantities.
                    row.set(qtyField, CommonUtil.getDesQtyConv(row.getDynamicObject("material"), row.getDynamicObject("basicunit"), base, row.getDynamicObject("unit")));
                } else {
                    // Without conversion, the rows' summed absolute quantities are added or
                    // subtracted, as for the base field.
                    row.set(qtyField, row.getBigDecimal(qtyField).add(qtys.get(poEntryId).multiply(sign)));
                }
            }
        }
        OrderUtil.updateOrderCfmStatusByOrders(orders);
    }
}
