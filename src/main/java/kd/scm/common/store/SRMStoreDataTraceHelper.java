package kd.scm.common.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据存证：保存单据，并把单据当时的数据记入存证表（scm_storedatatrace）
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
        List<DynamicObject> traces = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("scm_storedatatrace");
            trace.set("entitynumber", bill.getDynamicObjectType().getName());
            trace.set("billid", bill.getPkValue());
            trace.set("billno", bill.containsProperty("billno") ? bill.getString("billno") : "");
            trace.set("data", SerializationUtils.toJsonString(toMap(bill)));
            trace.set("tracetime", new Date());
            traces.add(trace);
        }
        SaveServiceHelper.save(traces.toArray(new DynamicObject[0]));
    }

    /** 单据的值：分录为行的列表，引用为其 ID */
    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
