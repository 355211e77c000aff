// Stand-in for EAS (the outside ERP): creates the purchase orders it is sent in its own table (entity
// eas_purorder) and refuses a bill number it already holds.
package outside;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EasService {
    /** each order: billno, id, supplier (number), entries; answers success, the created (billno, easId) and errors */
    public static Map<String, Object> createPurOrders(List<Map<String, Object>> orders) {
        List<Object> created = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (Map<String, Object> order : orders) {
            String billno = String.valueOf(order.get("billno"));
            if (QueryServiceHelper.exists("eas_purorder", new QFilter("billno", "=", billno).toArray())) {
                errors.add("EAS中已存在采购订单" + billno);
                continue;
            }
            DynamicObject easOrder = BusinessDataServiceHelper.newDynamicObject("eas_purorder");
            easOrder.set("billno", billno);
            easOrder.set("srcbillid", order.get("id"));
            easOrder.set("supplier", order.get("supplier"));
            easOrder.set("content", SerializationUtils.toJsonString(order.get("entries")));
            SaveServiceHelper.save(new DynamicObject[] {easOrder});
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("billno", billno);
            done.put("easId", easOrder.getPkValue());
            created.add(done);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", errors.isEmpty());
        answer.put("data", created);
        answer.put("errors", errors);
        return answer;
    }
}
