// Stand-in for the supplier collaboration app's "delete outsourcing lists" interface: un-audits and deletes the
// outsourcing lists (entity pur_modulelist) of the given manufacturing-order entries; refuses when one has been
// delivered. Keeps the call (entity outside_call).
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.OutsideCalls;

public class PurModuleListHelper {
    public static Map<String, Object> unAuditAndDeletePurModuleList(List<String> mftorderentryids) {
        QFilter[] filters = new QFilter("mftorderentryid", "in", mftorderentryids).toArray();
        DynamicObject[] lists = BusinessDataServiceHelper.load("pur_modulelist", "billno,billstatus,deliveryqty", filters);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("message", "");
        for (DynamicObject list : lists) {
            if (list.getBigDecimal("deliveryqty").signum() > 0) {
                result.put("success", false);
                result.put("message", "委外清单" + list.getString("billno") + "已发货，不能删除。");
            }
        }
        if ((Boolean) result.get("success")) {
            for (DynamicObject list : lists) {
                list.set("billstatus", "A");
            }
            SaveServiceHelper.save(lists);
            result.put("message", "已删除委外清单" + DeleteServiceHelper.delete("pur_modulelist", filters) + "张。");
        }
        OutsideCalls.record("scp", "unAuditAndDeletePurModuleList", mftorderentryids, result);
        return result;
    }
}
