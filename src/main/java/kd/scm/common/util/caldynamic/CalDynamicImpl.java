/*
 * Recalculates the prices, amounts and discounts of a purchase entry row after one field changes,
 * and sums or prorates them at bill level. proChanged first derives the tax-inclusive price or the
 * discount rate from the edited field, then calRow rebuilds every dependent field from tax price,
 * quantity and discount rate. decimal and set let the same code run on entities that lack some of
 * these fields.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购分录的金额计算（含税单价为准）：
 * 单价 = 含税单价 / (1 + 税率%)；
 * 实际含税单价按折扣方式：A 折扣率(%) = 含税单价 × (1 - 折扣率%)，B 单位折扣额 = 含税单价 - 折扣额，其他无折扣；
 * 价税合计 = 实际含税单价 × 数量，金额 = 价税合计 / (1 + 税率%)，税额 = 价税合计 - 金额，折扣额 = 含税单价 × 数量 - 价税合计。
 * 改折扣额时反算折扣率。单价6位、金额2位小数，四舍五入。分录或表头没有的字段不计算。
 */
public class CalDynamicImpl implements ICalDynamic {
    private static final int PRICE_SCALE = 6;
    private static final int AMOUNT_SCALE = 2;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Override
    public void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex) {
        DynamicObject row = bill.getDynamicObjectCollection(entryKey).get(rowIndex);
        // Dividing by 100 always terminates, so divide without a scale cannot throw here; a
        // missing tax rate gives a factor of 1.
        BigDecimal rate = BigDecimal.ONE.add(decimal(row, "taxrate").divide(HUNDRED));
        if ("price".equals(fieldKey)) {
            set(row, "taxprice", decimal(row, "price").multiply(rate).setScale(PRICE_SCALE, RoundingMode.HALF_UP));
        } else if ("dctamount".equals(fieldKey)) {
            // A changed discount amount is turned back into a rate, which calRow then uses to
            // rebuild the discount amount.
            BigDecimal qty = decimal(row, "qty");
            BigDecimal gross = decimal(row, "taxprice").multiply(qty);
            String type = row.containsProperty("discounttype") ? row.getString("discounttype") : "";
            // For type A the rate is a percent of the gross amount, and for type B it is a
            // per-unit discount; zero gross or zero quantity leaves the old rate.
            if ("A".equals(type) && gross.signum() != 0) {
                set(row, "dctrate", decimal(row, "dctamount").multiply(HUNDRED).divide(gross, PRICE_SCALE, RoundingMode.HALF_UP));
            } else if ("B".equals(type) && qty.signum() != 0) {
                set(row, "dctrate", decimal(row, "dctamount").divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
            }
        }
        // calRow runs for every field change, including the price branch, where price is then
        // recomputed from the rounded tax price.
        calRow(row, rate);
    }

    private void calRow(DynamicObject row, BigDecimal rate) {
        BigDecimal qty = decimal(row, "qty");
        BigDecimal taxPrice = decimal(row, "taxprice");
        BigDecimal dctRate = decimal(row, "dctrate");
        String type = row.containsProperty("discounttype") ? row.getString("discounttype") : "";
        BigDecimal actTaxPrice = taxPrice;
        if ("A".equals(type)) {
            actTaxPrice = taxPrice.multiply(BigDecimal.ONE.subtract(dctRate.divide(HUNDRED)));
        } else if ("B".equals(type)) {
            actTaxPrice = taxPrice.subtract(dctRate);
        }
        // Example: tax price 11.3, qty 10, tax rate 13 and type A rate 10 give act tax price
        // 10.17, tax amount 101.70, amount 90.00, tax 11.70 and discount 11.30.
        actTaxPrice = actTaxPrice.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        // The tax-inclusive total is rounded first, and amount is split from it, so tax is exactly
        // taxAmount minus amount.
        BigDecimal taxAmount = actTaxPrice.multiply(qty).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
        BigDecimal amount = taxAmount.divide(rate, AMOUNT_SCALE, RoundingMode.HALF_UP);
        set(row, "price", taxPrice.divide(rate, PRICE_SCALE, RoundingMode.HALF_UP));
        set(row, "acttaxprice", actTaxPrice);
        set(row, "actprice", actTaxPrice.divide(rate, PRICE_SCALE, RoundingMode.HALF_UP));
        set(row, "taxamount", taxAmount);
        set(row, "amount", amount);
        set(row, "tax", taxAmount.subtract(amount));
        set(row, "dctamount", taxPrice.multiply(qty).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP).subtract(taxAmount));
    }

    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        // Each pair maps a header total to the entry field it sums; rows lacking the field count
        // as zero.
        String[][] sums = {{"sumqty", "qty"}, {"sumamount", "amount"}, {"sumtax", "tax"}, {"sumtaxamount", "taxamount"}};
        for (String[] sum : sums) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                total = total.add(decimal(row, sum[1]));
            }
            set(bill, sum[0], total);
        }
    }

    @Override
    public void calEntryUnmatchAmt(DynamicObject bill, String entryKey) {
        calUnmatch(bill, entryKey, "unmatchamt", "taxamount");
    }

    @Override
    public void calEntryUnmatchAmount(DynamicObject bill, String entryKey) {
        calUnmatch(bill, entryKey, "unmatchamount", "amount");
    }

    /** 未对账的部分：整行金额 × 未对账数量 / 数量；没有数量的行（如费用行）取整行金额 */
    private void calUnmatch(DynamicObject bill, String entryKey, String unmatchField, String amountField) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = decimal(row, "qty");
            // Example: amount 113.00, qty 10 and unmatched qty 4 give 45.20.
            BigDecimal amount = decimal(row, amountField);
            set(row, unmatchField, qty.signum() == 0 ? amount
                    : amount.multiply(decimal(row, "unmatchqty")).divide(qty, AMOUNT_SCALE, RoundingMode.HALF_UP));
        }
    }

    private static BigDecimal decimal(DynamicObject obj, String name) {
        // A missing property and a null value both read as zero.
        BigDecimal value = obj.containsProperty(name) ? obj.getBigDecimal(name) : null;
        return value == null ? BigDecimal.ZERO : value;
    }

    private static void set(DynamicObject obj, String name, Object value) {
        // Fields the entity lacks are skipped without error, so results for them are dropped.
        if (obj.containsProperty(name)) {
            obj.set(name, value);
        }
    }
}
