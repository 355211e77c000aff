/*
 * Checks the submitted bills before an operation. It collects one localized message for each
 * non-cancelled detail row whose line type is marked as goods and whose quantity is zero. If any
 * are found, it cancels the operation with all the messages joined.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 采购发票工具
 */
public class PurInvoiceUtil {
    /**
     * 物料类（商品）行的数量校验：开票明细中行类型为物料类、未作废的行，数量不能为 0。有这样的行时取消操作，提示各行。
     */
    public static void checkGoodsLineQuantity(BeforeOperationArgs e, DynamicObject[] bills) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : bills) {
            // The row number is 1-based and counts every row in the collection, including
            // cancelled and non-goods rows, so it matches the row's position on the bill.
            int rowIndex = 0;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity1")) {
                rowIndex++;
                DynamicObject lineType = row.getDynamicObject("linetype1");
                if (lineType != null && lineType.getBoolean("isgoods") && !"E".equals(row.getString("entrystatus1"))
                        && BigDecimal.ZERO.compareTo(row.getBigDecimal("qty1")) == 0) {
                    sb.append(MessageFormat.format(ResManager.loadKDString("发票{0}第{1}行：物料类行的数量不能为0。",
                            "PurInvoiceUtil_0", "scm-common"), bill.getString("billno"), rowIndex)).append(System.lineSeparator());
                }
            }
        }
        if (sb.length() > 0) {
            e.setCancel(true);
            // trim removes the line separator left after the last message.
            e.setCancelMessage(sb.toString().trim());
        }
    }
}
