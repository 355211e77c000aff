package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售出库相关的采购参数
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
            values.put(param.getLong("org"), param.getString("value").trim());
        }
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.parseBoolean(values.getOrDefault(orgId, values.get(0L))));
        }
        return result;
    }

    /**
     * 收货单、入库单关联的销售出库分录（saloutentryid）：累计收货、入库数量按已审核的收货单、入库单（不含退货）重算；
     * 审核（audit）后收足或入足的分录关闭（entrystatus B），反审核（unaudit）后不足的重新打开（A）。
     */
    public static void closePurSaloutStock(DynamicObject[] bills, String opKey) {
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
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
                if (!entryIds.contains((Long) row.getPkValue())) {
                    continue;
                }
                BigDecimal received = sumAuditedQty("pur_receipt", row.getPkValue(), new QFilter("isreturn", "=", false));
                BigDecimal inStock = sumAuditedQty("pur_instock", row.getPkValue(), new QFilter("businessdirect", "!=", "return"));
                row.set("sumreceiptqty", received);
                row.set("suminstockqty", inStock);
                boolean full = received.max(inStock).compareTo(row.getBigDecimal("qty")) >= 0;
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
        QFilter filter = new QFilter("materialentry.saloutentryid", "=", saloutEntryId).and("billstatus", "=", "C").and(notReturn);
        for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.qty", filter.toArray())) {
            sum = sum.add(row.getBigDecimal("materialentry.qty"));
        }
        return sum;
    }
}
