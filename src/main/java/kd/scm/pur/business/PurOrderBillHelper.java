package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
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

    /** 含这些订单分录、尚未确认（确认状态为空或 A）的采购订单 */
    public static DynamicObject[] getUnConfirmOrder(Set<String> poEntryIds) {
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds).and(new QFilter("cfmstatus", "in", Arrays.asList("", "A")));
        return BusinessDataServiceHelper.load("pur_order", "id,cfmstatus", filter.toArray());
    }

    /** 外部ERP已按订单出单：订单改为已确认并保存 */
    public static void changePurOrderStatus(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            order.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
        }
        SaveServiceHelper.update(orders);
    }
}
