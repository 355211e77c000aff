// Stand-in for the joint systems' sales-out offset on un-confirm: takes the un-confirmed orders (id, billno) and
// keeps them (entity outside_call, system "joint").
package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import outside.OutsideCalls;

public class PurSalOutStockOffsetJointHelper {
    public static void executeOrderUnConfirm(DynamicObject[] orders) {
        Map<Object, String> sent = new LinkedHashMap<>();
        for (DynamicObject order : orders) {
            sent.put(order.getPkValue(), order.getString("billno"));
        }
        OutsideCalls.record("joint", "executeOrderUnConfirm", sent, null);
    }
}
