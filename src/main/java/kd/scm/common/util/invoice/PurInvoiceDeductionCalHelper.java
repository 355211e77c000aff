/*
 * Spreads one deduction total over an invoice's remaining detail rows in proportion to each row's
 * tax-inclusive amount, then writes the adjusted amount, tax and net amount onto those rows. The
 * total is the absolute value of every non-cancelled deduction row whose source type is in
 * deductBills, plus every non-cancelled detail row of such a type. The other non-cancelled detail
 * rows receive the shares, and the last of them takes whatever rounding has left over.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票扣款计算：扣款明细中来源为扣款单据（索赔单）的扣款含税金额，及开票明细中来源为扣款单据的行的含税金额，
 * 按含税金额比例分摊到其余未作废的开票明细行，得出实际对账含税金额、税额、金额（actchecktaxamount、actchecktax、actcheckamount）
 * 与扣款后税额（afterdeducttax）。最后一行承担尾差。
 */
public class PurInvoiceDeductionCalHelper {
    private static final String CANCELLED = "E";

    public static void calDeduction(DynamicObject invoice, Set<String> deductBills) {
        BigDecimal deduction = BigDecimal.ZERO;
        for (DynamicObject row : invoice.getDynamicObjectCollection("deductentry")) {
            if (!CANCELLED.equals(row.getString("entrystatusde")) && deductBills.contains(row.getString("srcbilltypede"))) {
                // The absolute value is added, so a deduction stored as a negative amount still
                // raises the total.
                deduction = deduction.add(row.getBigDecimal("deducttaxamount").abs());
            }
        }
        List<DynamicObject> goodsRows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
            if (CANCELLED.equals(row.getString("entrystatus1"))) {
                continue;
            }
            if (deductBills.contains(row.getString("srcbilltype1"))) {
                deduction = deduction.add(row.getBigDecimal("taxamount1").abs());
            } else {
                goodsRows.add(row);
                // The weight total keeps each row's sign and is the divisor for every share below.
                total = total.add(row.getBigDecimal("taxamount1"));
            }
        }
        BigDecimal left = deduction;
        for (int i = 0; i < goodsRows.size(); i++) {
            DynamicObject row = goodsRows.get(i);
            BigDecimal taxAmount = row.getBigDecimal("taxamount1");
            // Example: a deduction of 10 over three rows of 1 each (total 3) gives 3.33, 3.33 and
            // then the remaining 3.34. When the weight total is zero, the first row takes the
            // whole deduction, which leaves nothing for the rows after it.
            BigDecimal share = i == goodsRows.size() - 1 || total.signum() == 0 ? left
                    : deduction.multiply(taxAmount).divide(total, 2, RoundingMode.HALF_UP);
            left = left.subtract(share);
            BigDecimal actTaxAmount = taxAmount.subtract(share);
            // The tax is scaled by actTaxAmount/taxAmount so the row keeps its tax ratio. A zero
            // taxAmount yields zero tax rather than dividing by zero.
            BigDecimal actTax = taxAmount.signum() == 0 ? BigDecimal.ZERO
                    : row.getBigDecimal("tax1").multiply(actTaxAmount).divide(taxAmount, 2, RoundingMode.HALF_UP);
            row.set("actchecktaxamount", actTaxAmount);
            row.set("actchecktax", actTax);
            row.set("actcheckamount", actTaxAmount.subtract(actTax));
            row.set("afterdeducttax", actTax);
        }
    }
}
