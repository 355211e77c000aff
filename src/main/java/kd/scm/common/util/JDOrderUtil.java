/*
 * Links local mal_jdorder records with JD orders through JdApiUtil. It finds a local order by JD
 * id, confirms and checks orders remotely, and asks JD for child orders. The answer from
 * getJdChildOrderIdMap is then turned into a map from SKU to local order id. getNumberJdOrderIdMap
 * relies on the isHasChildOrder string and the childOrders list that getJdChildOrderIdMap builds.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * 京东订单：本地京东订单（mal_jdorder）和京东接口
 */
public class JDOrderUtil {

    /** the local JD order of this JD order id, null when there is none */
    public static DynamicObject getJdOrder(String jdOrderId) {
        return BusinessDataServiceHelper.loadSingle("mal_jdorder", "", new QFilter("jdorderid", "=", jdOrderId).toArray());
    }

    public static boolean confirmJDOrder(String token, String jdOrderId) {
        return JdApiUtil.confirmOrder(token, jdOrderId);
    }

    /** isHasChildOrder ("true"/"false") and childOrders (jdOrderId, skus) as JD split the order; null when JD does not know it */
    public static Map<String, Object> getJdChildOrderIdMap(String token, String jdOrderId) {
        List<Map<String, Object>> children = JdApiUtil.selectJdSubOrders(token, jdOrderId);
        if (children == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        // The flag is stored as the string "true" or "false", which getNumberJdOrderIdMap reads
        // back with Boolean.parseBoolean; an empty child list means the order was not split.
        map.put("isHasChildOrder", String.valueOf(!children.isEmpty()));
        map.put("childOrders", children);
        return map;
    }

    /**
     * 商品编码 → 本地京东订单id。有子订单时，每个子订单记为本地京东订单（上级为该订单），其商品（skus）映射到它；
     * 否则键 "jdorder" 映射到该订单。汇款码记在这些本地京东订单上。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> getNumberJdOrderIdMap(Map<String, Object> childMap, String remittanceCode, DynamicObject jdOrder) {
        Map<String, Long> numberJdOrderIdMap = new HashMap<>();
        // The parent gets the remittance code and is saved whether or not the order was split.
        jdOrder.set("remittancecode", remittanceCode);
        SaveServiceHelper.save(new DynamicObject[] {jdOrder});
        if (!Boolean.parseBoolean((String) childMap.get("isHasChildOrder"))) {
            // Without children, the single key "jdorder" maps to the parent's id, so callers look
            // up that key instead of SKU codes.
            numberJdOrderIdMap.put("jdorder", (Long) jdOrder.getPkValue());
            return numberJdOrderIdMap;
        }
        for (Map<String, Object> child : (List<Map<String, Object>>) childMap.get("childOrders")) {
            String childId = (String) child.get("jdOrderId");
            DynamicObject local = getJdOrder(childId);
            // A child not known locally is created with the parent as its parent. An existing
            // child keeps its parent and only gets the new remittance code.
            if (local == null) {
                local = BusinessDataServiceHelper.newDynamicObject("mal_jdorder");
                local.set("jdorderid", childId);
                local.set("parent", jdOrder.getPkValue());
            }
            local.set("remittancecode", remittanceCode);
            SaveServiceHelper.save(new DynamicObject[] {local});
            // skus is a comma-separated list, and each trimmed code maps to this child's id: "100,
            // 200" maps both 100 and 200 to it. A SKU listed under two children keeps the later
            // child.
            for (String sku : ((String) child.get("skus")).split(",")) {
                numberJdOrderIdMap.put(sku.trim(), (Long) local.getPkValue());
            }
        }
        return numberJdOrderIdMap;
    }

    public static boolean checkJdOrderStatus(String token, String jdOrderId) {
        return JdApiUtil.checkOrderState(token, jdOrderId);
    }
}
