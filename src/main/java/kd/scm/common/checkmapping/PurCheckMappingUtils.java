/*
 * Names the entities whose bills act as deductions and checks each bill's deductions against its
 * reconciliation detail. validateDeduction sums the deduction entry and the detail entry through
 * the shared sum helper, compares the two totals, and gathers one localized message line per bill
 * that fails.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 对账映射工具：扣款单据（冲抵发票金额的单据），扣款信息的校验
 */
public class PurCheckMappingUtils {
    /** 扣款单据的实体：采购索赔单、协同索赔单 */
    public static Set<String> getDeductBill() {
        Set<String> deductBills = new HashSet<>(4);
        deductBills.add("pur_claim");
        deductBills.add("scp_claim");
        return deductBills;
    }

    /** 扣款分录的价税合计（作废行除外）不得超过对账明细的价税合计 */
    public static StringBuilder validateDeduction(List<DynamicObject> bills, String entryKey, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : bills) {
            // Bills whose type has no deductentry property are skipped, so the method also accepts
            // bill types without deductions.
            if (!bill.containsProperty("deductentry")) {
                continue;
            }
            BigDecimal deduct = sum(bill, "deductentry", "deducttaxamount", "entrystatusde");
            // The detail entry and its fields are named by appending suffix, e.g. entryKey
            // "detail" with suffix "1" reads detail1, taxamount1 and entrystatus1.
            BigDecimal total = sum(bill, entryKey + suffix, "taxamount" + suffix, "entrystatus" + suffix);
            // Magnitudes are compared, so negative totals are checked the same way: a deduction of
            // -120 against a detail total of -100 fails because 120 > 100. An empty result means
            // every bill passed.
            if (deduct.abs().compareTo(total.abs()) > 0) {
                sb.append(ResManager.loadKDString("单据{0}：扣款价税合计{1}超过对账价税合计{2}。", "PurCheckMappingUtils_0", "scm-common",
                        bill.getString("billno"), deduct.toPlainString(), total.toPlainString())).append(System.lineSeparator());
            }
        }
        return sb;
    }

    private static BigDecimal sum(DynamicObject bill, String entryKey, String amountField, String statusField) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Rows whose status is "E" are not added, and an entry with no counted rows sums to
            // zero.
            if (!"E".equals(row.getString(statusField))) {
                sum = sum.add(row.getBigDecimal(amountField));
            }
        }
        return sum;
    }
}
