/*
 * Writes receipts or in-stock bills back to purchase orders through
 * RecOrInvWriteBackUtil.writeBack, without unit conversion.
 */
package kd.scm.common.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收货、入库反写采购订单（原反写方式）：收货单写累计收货数量，入库单写累计入库数量，各行数量和基本数量原样加减
 * （action 为 audit 时加，delete 时减）。
 */
public class ScmcUtil {

    public static void writeBackData(DynamicObject[] bills, String action) {
        if (bills.length == 0) {
            return;
        }
        // The first bill alone decides the target fields for the whole array, and the empty check
        // above keeps this index valid.
        boolean receipt = bills[0].getDynamicObjectType().getName().startsWith("pur_receipt");
        RecOrInvWriteBackUtil.writeBack(Arrays.asList(bills), "materialentry", action, receipt ? "sumreceiptbaseqty" : "suminstockbaseqty",
                receipt ? "sumreceiptqty" : "suminstockqty", false, false);
    }
}
