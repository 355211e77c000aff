/*
 * Holds deprecated purchase-order status helpers. Two of them delegate straight to
 * PurOrderBillHelper. sendOrderStatusToEas looks up confirmed orders for the given entry ids and
 * posts their bill numbers in a confirm request through ApiUtil.
 */
package kd.scm.pur.opplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 *
 * 订单状态回写。
 *
 */
public class PurOrderStatusUtil {
    private static Log log = LogFactory.getLog(PurOrderStatusUtil.class);

    @Deprecated
    public static DynamicObject[] getPurOrders(Set<String> poEntryIds){
        return PurOrderBillHelper.getUnConfirmOrder(poEntryIds);
    }

    /**
     *  回写订单状态
     *
     * @param orders 订单数组
     */
    @Deprecated
    public static void changePurOrderStatus(DynamicObject[] orders){
        PurOrderBillHelper.changePurOrderStatus(orders);
    }


    /**
     *  推送订单确认通知到EAS
     *
     * @param poEntryIds 订单条目Ids集合
     */
    @Deprecated
    public static void sendOrderStatusToEas(Set<String> poEntryIds){
        // Without an EAS configuration the call does nothing and runs no query.
        if(ApiConfigUtil.hasEASConfig()) {
            sendOrderSatusToEasApi(poEntryIds);
        }
    }

    /**
     * Finds orders that have any entry in poEntryIds and a cfmstatus of "E". One order can come
     * back once per matching entry, and the bill-number set collapses these repeats. Empty bill
     * numbers are skipped, and when none remain no request is sent.
     */
    private static void sendOrderSatusToEasApi(Set<String> poEntryIds){
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryIds);
        qFilter.and("cfmstatus", "=", "E");
        String selectFields = "id,billno,cfmstatus";
        DynamicObjectCollection dyos = QueryServiceHelper.query("pur_order", selectFields, qFilter.toArray());
        if (dyos != null && dyos.size() > 0) {
            String entityType = "pur_order";
            Set<String> billnoSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dyos) {
                String billno = dynamicObject.getString("billno");
                if (StringUtils.isNotEmpty(billno)) {
                    billnoSet.add(billno);
                }
            }
            // msg starts as "500", so the result log still shows a value when the call throws; the
            // exception is only logged and never reaches the caller.
            String msg = "500";
            if (!billnoSet.isEmpty()) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("billno", billnoSet);
                dataMap.put("cmfstatus", "3");
                param.put("data", dataMap);
                param.put("billtype", entityType);
                param.put("action", "confirm");
                param.put("autoConfirm", 1);
                param.put("code", "200");
                log.info(param.toString());
                try {
                    msg = ApiUtil.purOrderConfirm(param);
                } catch (Exception ex) {
                    log.info("订单自动确认通知失败:" + ExceptionUtil.getStackTrace(ex));
                }
                log.info("自动确认通知返回:" + msg);
            }
        }
    }


}
