// Stand-in for the integration cloud's save of a bill that arrives from the outside ERP (the common part of
// PurReceiptSaveUtil, PurInstockSaveUtil, PurReturnSaveUtil): before the save, each row that names its order by
// number (pobillno) but has no order row (poentryid) gets the order's id and the order row of the same material,
// and the bill gets the order's supplier where it has none; before and after the save the call is kept (outside_call).
package outside;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IscBillSave {
    public void beforeAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                if (StringUtils.isNotBlank(row.getString("poentryid")) || StringUtils.isBlank(row.getString("pobillno"))) {
                    continue;
                }
                DynamicObject order = BusinessDataServiceHelper.loadSingle("pur_order", "", new QFilter("billno", "=", row.getString("pobillno")).toArray());
                if (order == null) {
                    continue;
                }
                for (DynamicObject orderRow : order.getDynamicObjectCollection("materialentry")) {
                    if (orderRow.getLong("material") == row.getLong("material")) {
                        row.set("pobillid", String.valueOf(order.getPkValue()));
                        row.set("poentryid", orderRow.getString("poentryid"));
                        break;
                    }
                }
                if (bill.getLong("supplier") == 0L) {
                    bill.set("supplier", order.getLong("supplier"));
                }
            }
        }
        record("beforeAddEntity", bills, headDataMap, entryDataMap);
    }

    public void afterAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        record("afterAddEntity", bills, headDataMap, entryDataMap);
    }

    private void record(String method, List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        List<Object> ids = new ArrayList<>();
        bills.forEach(bill -> ids.add(bill.getPkValue()));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("entity", bills.isEmpty() ? "" : bills.get(0).getDynamicObjectType().getName());
        request.put("ids", ids);
        request.put("heads", headDataMap.keySet());
        request.put("entries", entryDataMap.keySet());
        OutsideCalls.record("isc", getClass().getSimpleName() + "." + method, request, null);
    }
}
