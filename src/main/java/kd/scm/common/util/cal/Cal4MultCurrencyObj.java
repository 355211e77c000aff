/*
 * Converts an amount between currencies by an exchange rate, rounding half up to the given
 * precision.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 多币别换算
 */
public class Cal4MultCurrencyObj {

    /**
     * 按汇率换算金额：直接汇率（报价方式 "1" 以外）金额 × 汇率，间接汇率（"1"）金额 ÷ 汇率；按精度四舍五入
     */
    public BigDecimal convertByExrate(BigDecimal amount, BigDecimal rate, int precision, String quoteType) {
        if ("1".equals(quoteType)) {
            // Example: 100 at rate 6.5 with precision 2 gives 15.38 here and 650.00 in the other
            // branch; a zero rate makes divide throw ArithmeticException.
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
