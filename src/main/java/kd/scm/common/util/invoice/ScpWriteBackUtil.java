/*
 * Recomputes invoiced quantity and amount on purchase order rows and other source rows from
 * audited invoices. Each invoice row yields up to two shares: one for the order row named in its
 * poentryid field, and one for its source entry when the source type is not an order. The targets
 * come from the rows of the current invoices. The sums come from the other stored invoices with
 * billstatus "C" plus the current invoices, chosen by the add flag.
 * RelateInvoiceWriteBackUtil.writeRows then writes and saves each source type.
 */
package kd.scm.common.util.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil.Share;

/**
 * 发票已开票数量、金额回写：已审核发票的开票明细回写采购订单行（按 poentryid1）的开票数量、开票金额（invoiceqty、invoiceamt），
 * 及源单行（如核对单行）的已开票数量、金额（suminvqty、suminvamount）。
 * <p>
 * 回写按源单重新汇总：一个订单行或源单行的已开票数量、金额是引用它的已审核发票行（已作废 E 的行除外）之和，
 * 本次操作的发票按内存中的数据计入（SAVE_OP），或其行不再计入（DEL_OP），因此重复回写不会重复累加，也无需先清理数据。
 */
public class ScpWriteBackUtil {
    public static final String SAVE_OP = "save";
    public static final String DEL_OP = "delete";
    public static final boolean UN_NEED_CLEAN_DATA = false;

    private static final String ORDER = "pur_order";

    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, String op, boolean needCleanData) {
        // Any op other than SAVE_OP is treated as removal of these invoices' rows.
        writeBackInvoiced(invoices, null, SAVE_OP.equals(op), "entryentity1", "1", false);
    }

    /** 只回写 ID 在 entryIds 内的发票行 */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, Set<Long> entryIds, String op, boolean needCleanData) {
        writeBackInvoiced(invoices, entryIds, SAVE_OP.equals(op), "entryentity1", "1", false);
    }

    /**
     * 重新汇总本次发票行（entryIds 为 null 时全部行）所引用的订单行、源单行的已开票数量和金额。add 为 false 时这些行不再计入；
     * checkOnly 时只回写核对单行。
     */
    static void writeBackInvoiced(List<DynamicObject> invoices, Set<Long> entryIds, boolean add, String entryKey, String suffix, boolean checkOnly) {
        Set<String> selected = new HashSet<>(8);
        // With entryIds null, every row of the current invoices is a target.
        if (entryIds != null) {
            entryIds.forEach(id -> selected.add(String.valueOf(id)));
        }
        Map<String, Set<String>> targets = new HashMap<>(8);
        for (DynamicObject invoice : invoices) {
            for (DynamicObject row : invoice.getDynamicObjectCollection(entryKey)) {
                if (entryIds == null || selected.contains(String.valueOf(row.getPkValue()))) {
                    // Cancelled rows are still targets, so their sources are recomputed without
                    // them.
                    for (Share share : shares(row, suffix, checkOnly, false)) {
                        targets.computeIfAbsent(share.billType, k -> new HashSet<>()).add(share.key);
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        List<Share> shares = new ArrayList<>();
        for (DynamicObject invoice : RelateInvoiceWriteBackUtil.othersAnd(invoices, false)) {
            // Only stored invoices with billstatus "C" contribute to the sums.
            if ("C".equals(invoice.getString("billstatus"))) {
                invoice.getDynamicObjectCollection(entryKey).forEach(row -> shares.addAll(shares(row, suffix, checkOnly, true)));
            }
        }
        for (DynamicObject invoice : invoices) {
            // When adding, the current invoices count whatever their status; when removing, only
            // those with billstatus "C" are considered.
            if (add || "C".equals(invoice.getString("billstatus"))) {
                for (DynamicObject row : invoice.getDynamicObjectCollection(entryKey)) {
                    // When removing, only rows outside entryIds still count, and with entryIds
                    // null no row does; for example, removing {5} keeps row 6 of an audited
                    // invoice in the sums.
                    if (add || entryIds != null && !selected.contains(String.valueOf(row.getPkValue()))) {
                        shares.addAll(shares(row, suffix, checkOnly, true));
                    }
                }
            }
        }
        targets.forEach((billType, keys) -> {
            // Order rows receive invoiceqty and invoiceamt; every other source type receives
            // suminvqty and suminvamount.
            if (ORDER.equals(billType)) {
                RelateInvoiceWriteBackUtil.writeRows(billType, keys, shares, "invoiceqty", "invoiceamt");
            } else {
                RelateInvoiceWriteBackUtil.writeRows(billType, keys, shares, "suminvqty", "suminvamount");
            }
        });
    }

    /** 一行发票对订单行、源单行的份额；skipCancelled 时已作废（E）的行没有份额（汇总时不计，找回写目标时仍要） */
    private static List<Share> shares(DynamicObject row, String suffix, boolean checkOnly, boolean skipCancelled) {
        List<Share> shares = new ArrayList<>(2);
        if (skipCancelled && "E".equals(row.getString("entrystatus" + suffix))) {
            return shares;
        }
        String billType = row.getString("srcbilltype" + suffix);
        String srcEntryId = row.getString("srcentryid" + suffix);
        String poEntryId = row.getString("poentryid" + suffix);
        // checkOnly suppresses the order share, so only check rows can be rewritten.
        if (!checkOnly && StringUtils.isNotBlank(poEntryId)) {
            shares.add(new Share(ORDER, poEntryId, false, row.getBigDecimal("qty" + suffix), row.getBigDecimal("taxamount" + suffix)));
        }
        // A row whose source type is the order itself produces only the poentryid share, so the
        // order row is not counted twice.
        if (StringUtils.isNotBlank(billType) && !ORDER.equals(billType) && StringUtils.isNotBlank(srcEntryId)
                && (!checkOnly || RelateInvoiceWriteBackUtil.CHECK.equals(billType))) {
            shares.add(new Share(billType, srcEntryId, false, row.getBigDecimal("qty" + suffix), row.getBigDecimal("taxamount" + suffix)));
        }
        return shares;
    }
}
