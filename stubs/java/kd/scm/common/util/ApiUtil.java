// Stand-in for the EAS API client: the order confirm notice (purOrderConfirm) sets the confirm status it is sent
// on EAS's orders of those numbers (entity eas_purorder), keeps the call (outside_call) and answers with the
// numbers it found and those it did not.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.OutsideCalls;

public class ApiUtil {
    @SuppressWarnings("unchecked")
    public static String purOrderConfirm(Map<String, Object> param) {
        Map<String, Object> data = (Map<String, Object>) param.get("data");
        List<Object> missing = new ArrayList<>();
        for (Object billno : (Collection<Object>) data.get("billno")) {
            DynamicObject[] orders = BusinessDataServiceHelper.load("eas_purorder", "", new QFilter("billno", "=", billno).toArray());
            for (DynamicObject order : orders) {
                order.set("cfmstatus", String.valueOf(data.get("cmfstatus")));
            }
            SaveServiceHelper.save(orders);
            if (orders.length == 0) {
                missing.add(billno);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", missing.isEmpty() ? "200" : "404");
        answer.put("missing", missing);
        OutsideCalls.record("eas", "purOrderConfirm", param, answer);
        return SerializationUtils.toJsonString(answer);
    }
}
