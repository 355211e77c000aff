package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import outside.XkCloudService;

/**
 * 采购订单与外部ERP
 */
public class PurOrderBillHelper {

    /**
     * EAS建单时随分录带上的扩展字段：本单分录字段 → EAS分录字段。商城订单的收货人、电话、地址在EAS标准订单分录上没有。
     */
    public static Map<String, String> assembleCreateOrderExtEntryPro() {
        Map<String, String> extEntryPro = new LinkedHashMap<>();
        extEntryPro.put("rcvpersonname", "receiver");
        extEntryPro.put("rcvpersontel", "receiverPhone");
        extEntryPro.put("deliaddr", "address");
        return extEntryPro;
    }

    /** 星空采购订单协同更新：每张订单的编号和分录（订单分录id、数量、可用余量）发给星空 */
    public static void assembleJointXKReqUpdate(DynamicObject[] orders) {
        List<Map<String, Object>> requests = new ArrayList<>();
        for (DynamicObject order : orders) {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("billno", order.getString("billno"));
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("entryId", row.getPkValue());
                entry.put("qty", row.getBigDecimal("qty"));
                entry.put("reavailableqty", row.getBigDecimal("reavailableqty"));
                entries.add(entry);
            }
            request.put("entries", entries);
            requests.add(request);
        }
        XkCloudService.updatePurOrders(requests);
    }

    /**
     * 订单分录是否已通过订单直接发货（有不来自交货计划的销售出库分录）：分录id → true 已发货。
     * 整单选中的订单（分录集合为空）取其全部分录。
     */
    public static Map<Long, Boolean> verifyRowCanDeliverySchedule(Map<Long, Collection<Long>> billOfEntry) {
        List<Long> entryIds = orderEntryIds(billOfEntry);
        Set<String> shipped = new HashSet<>();
        QFilter filter = new QFilter("materialentry.poentryid", "in", entryIds.stream().map(String::valueOf).toArray());
        for (DynamicObject row : QueryServiceHelper.query("pur_saloutstock", "materialentry.poentryid poentryid,materialentry.dsentryid dsentryid", filter.toArray())) {
            if (row.getString("dsentryid") == null || row.getString("dsentryid").trim().isEmpty()) {
                shipped.add(row.getString("poentryid"));
            }
        }
        Map<Long, Boolean> result = new LinkedHashMap<>();
        entryIds.forEach(entryId -> result.put(entryId, shipped.contains(String.valueOf(entryId))));
        return result;
    }

    /** the order entry ids of the selection: the selected ones, or every entry of an order selected whole */
    public static List<Long> orderEntryIds(Map<Long, Collection<Long>> billOfEntry) {
        List<Long> entryIds = new ArrayList<>();
        for (Map.Entry<Long, Collection<Long>> bill : billOfEntry.entrySet()) {
            if (!bill.getValue().isEmpty()) {
                entryIds.addAll(bill.getValue());
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.id entryid", new QFilter("id", "=", bill.getKey()).toArray())) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        return entryIds;
    }
}
