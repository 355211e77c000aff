/*
 * Links purchase orders with external systems and checks their quantities. It builds the field map
 * and request payloads for EAS and XkCloud, finds and confirms unconfirmed orders, and checks
 * whether order entries can take more schedule quantity or were shipped directly. orderEntryIds
 * expands whole-order selections from PurBillHelper.assembleBillOfEntry, and
 * verifyRowCanDeliverySchedule relies on it.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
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
        // LinkedHashMap keeps the fields in a fixed order.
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
            // One request per order, carrying its billno and every entry. All requests go out
            // together in one call.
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

    /** 含这些订单分录、尚未确认（确认状态为空或 A）的采购订单 */
    public static DynamicObject[] getUnConfirmOrder(Set<String> poEntryIds) {
        // Both a blank status and "A" count as unconfirmed.
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds).and(new QFilter("cfmstatus", "in", Arrays.asList("", "A")));
        // Only id and cfmstatus are loaded, which is what changePurOrderStatus sets and updates.
        return BusinessDataServiceHelper.load("pur_order", "id,cfmstatus", filter.toArray());
    }

    /** 外部ERP已按订单出单：订单改为已确认并保存 */
    public static void changePurOrderStatus(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            order.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
        }
        SaveServiceHelper.update(orders);
    }

    /**
     * 源订单分录能否再排程这些数量（反关闭交货计划）：已排程数量 - 退货数量 - 拒收数量 + 加回数量 不超过上限
     * （控制数量的取发货上限 saloutqtyup，否则取数量 qty）。每个分录都有结果；找不到的分录无可超出，为真。
     */
    public static Map<Long, Boolean> verifySrcQtyCanUnClose(Map<Long, BigDecimal> srcEntryIdToAddQty) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        // Every requested entry starts as true, so an entry the query does not find still has a
        // result.
        srcEntryIdToAddQty.keySet().forEach(id -> result.put(id, Boolean.TRUE));
        for (DynamicObject entry : QueryServiceHelper.query("pur_order", "materialentry.id id,materialentry.qty qty,materialentry.iscontrolqty iscontrolqty,"
                + "materialentry.saloutqtyup saloutqtyup,materialentry.scheduleqty scheduleqty,materialentry.sumrefundqty sumrefundqty,materialentry.sumrejqty sumrejqty",
                new QFilter("materialentry.id", "in", srcEntryIdToAddQty.keySet()).toArray())) {
            BigDecimal cap = entry.getBoolean("iscontrolqty") ? entry.getBigDecimal("saloutqtyup") : entry.getBigDecimal("qty");
            // Example: qty 100 as the cap, scheduleqty 90, sumrefundqty 5 and sumrejqty 0 give 85.
            // Adding 20 gives 105, which is false, while adding 15 reaches 100 exactly, which is
            // allowed.
            BigDecimal scheduled = entry.getBigDecimal("scheduleqty").subtract(entry.getBigDecimal("sumrefundqty")).subtract(entry.getBigDecimal("sumrejqty"));
            result.put(entry.getLong("id"), scheduled.add(srcEntryIdToAddQty.get(entry.getLong("id"))).compareTo(cap) <= 0);
        }
        return result;
    }

    /**
     * 订单分录是否已通过订单直接发货（有不来自交货计划的销售出库分录）：分录id → true 已发货。
     * 整单选中的订单（分录集合为空）取其全部分录。
     */
    public static Map<Long, Boolean> verifyRowCanDeliverySchedule(Map<Long, Collection<Long>> billOfEntry) {
        List<Long> entryIds = orderEntryIds(billOfEntry);
        Set<String> shipped = new HashSet<>();
        // poentryid holds the id as text, so the entry ids are converted to strings for the
        // filter.
        QFilter filter = new QFilter("materialentry.poentryid", "in", entryIds.stream().map(String::valueOf).toArray());
        for (DynamicObject row : QueryServiceHelper.query("pur_saloutstock", "materialentry.poentryid poentryid,materialentry.dsentryid dsentryid", filter.toArray())) {
            // An out-stock row with a null or blank dsentryid was shipped straight from the order.
            // Rows created from delivery schedules do not mark the entry.
            if (row.getString("dsentryid") == null || row.getString("dsentryid").trim().isEmpty()) {
                shipped.add(row.getString("poentryid"));
            }
        }
        Map<Long, Boolean> result = new LinkedHashMap<>();
        // Every expanded entry gets a result. false means no direct shipment was found.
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
            // One query per order selected whole. An order without entries adds nothing.
            for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.id entryid", new QFilter("id", "=", bill.getKey()).toArray())) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        return entryIds;
    }
}
