package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
