// Stand-in for the integration platform's scenes: runs a scene over the rows it is sent on the channel their
// channel field names (else the default one, entity scm_jointchannel) and keeps the call (entity outside_call).
// Scene manualautocreatemodulelist: the outside ERP makes an audited outsourcing list (pur_modulelist) for each
// row that has its key and names a manufacturing-order entry (mftorderentryid) and has none yet.
// Scene manualorderlogisticstatus (sent bills): the logistics status of the bills' orders is worked out again from
// their rows: all in stock G, part F, all received E, part D (returns taken off), else as it was (a received or
// in-stock status without quantities is cleared); the order's is its least advanced row's.
package kd.scm.common.helper.multisystemjoint;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.OutsideCalls;

public class ScMultiDataHandleServiceHelper {
    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> rows, String keyField,
            String channelField, Map<String, String> customParam) {
        Set<Object> keys = new LinkedHashSet<>();
        Set<Long> channels = new LinkedHashSet<>();
        DynamicObject defaultChannel = QueryServiceHelper.queryOne("scm_jointchannel", "id", new QFilter("isdefault", "=", true).toArray());
        for (DynamicObject row : rows) {
            keys.add(row.get(keyField));
            long channel = row.getLong(channelField);
            if (channel == 0L && defaultChannel != null) {
                channel = defaultChannel.getLong("id");
            }
            if (channel != 0L && QueryServiceHelper.exists("scm_jointchannel", channel)) {
                channels.add(channel);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("isSuccess", !channels.isEmpty());
        answer.put("errorMsg", channels.isEmpty() ? "没有可用的协同渠道。" : "");
        if (!channels.isEmpty() && "manualautocreatemodulelist".equals(scene)) {
            String billNoField = customParam.getOrDefault("billNoField", "billno");
            for (DynamicObject row : rows) {
                String mftOrderEntryId = row.getString("mftorderentryid");
                if (row.getString(keyField).isEmpty() || mftOrderEntryId.isEmpty() || QueryServiceHelper.exists("pur_modulelist",
                        new QFilter("mftorderentryid", "=", mftOrderEntryId).toArray())) {
                    continue;
                }
                DynamicObject list = BusinessDataServiceHelper.newDynamicObject("pur_modulelist");
                list.set("billno", row.getString(billNoField) + "-" + row.get("seq"));
                list.set("billstatus", "C");
                list.set("pobillno", row.getString(billNoField));
                list.set("mftorderentryid", mftOrderEntryId);
                SaveServiceHelper.save(new DynamicObject[] {list});
            }
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put(keyField, keys);
        request.put("channels", channels);
        request.put("customParam", customParam);
        OutsideCalls.record("isc", scene, request, answer);
        return new MultiDataHandleResult(SerializationUtils.toJsonString(answer));
    }

    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> bills, Map<String, Object> params) {
        Set<String> poEntryIds = new LinkedHashSet<>();
        bills.forEach(bill -> bill.getDynamicObjectCollection("materialentry").forEach(row -> poEntryIds.add(row.getString("poentryid"))));
        DynamicObject[] orders = "manualorderlogisticstatus".equals(scene) && !poEntryIds.isEmpty() ? BusinessDataServiceHelper.load("pur_order", "",
                new QFilter("materialentry.poentryid", "in", poEntryIds).toArray()) : new DynamicObject[0];
        for (DynamicObject order : orders) {
            String orderStatus = null;
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = row.getBigDecimal("qty");
                BigDecimal inStock = row.getBigDecimal("suminstockqty").subtract(row.getBigDecimal("suminstockretqty"));
                BigDecimal received = row.getBigDecimal("sumreceiptqty").subtract(row.getBigDecimal("sumrecretqty"));
                String status = row.getString("rowlogstatus");
                if (qty.signum() > 0 && inStock.compareTo(qty) >= 0) {
                    status = "G";
                } else if (inStock.signum() > 0) {
                    status = "F";
                } else if (qty.signum() > 0 && received.compareTo(qty) >= 0) {
                    status = "E";
                } else if (received.signum() > 0) {
                    status = "D";
                } else if (rank(status) >= rank("D")) {
                    status = "";
                }
                row.set("rowlogstatus", status);
                orderStatus = orderStatus == null || rank(status) < rank(orderStatus) ? status : orderStatus;
            }
            order.set("logstatus", orderStatus == null ? order.getString("logstatus") : orderStatus);
        }
        SaveServiceHelper.save(orders);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("poentryids", poEntryIds);
        request.put("customParam", params);
        OutsideCalls.record("isc", scene, request, Map.of("orders", orders.length));
        return new MultiDataHandleResult(SerializationUtils.toJsonString(Map.of("isSuccess", true, "errorMsg", "")));
    }

    private static int rank(String logStatus) {
        return logStatus.isEmpty() ? -1 : "CDEFG".indexOf(logStatus);
    }
}
