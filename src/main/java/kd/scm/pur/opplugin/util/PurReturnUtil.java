/*
 * Keeps purchase orders and related request bills in step with purchase return bills.
 * writeBackRefundApplyConfirmStatus finds the returns' source bills through the BOTP tracker and
 * sets a confirmation status on refund apply bills, on pur_request bills that point at them, and
 * on mal_returnreq bills. writeBackPoSumReturnQty groups returns by replenish type and, through
 * writeBackPurOrder, adds or subtracts returned base quantities on the linked order entries. The
 * two execute hooks build header and entry maps keyed by lowercased bill number and by number_seq,
 * then call PurReturnSaveUtil; the before hook also loads the affected orders first and hands them
 * to PurOrderStatusUtil afterwards.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.isc.util.PurReturnSaveUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class PurReturnUtil {
    public static final String FINISH = "F";
    public static final String CONFIRMED = "B";
    public static final String AUTOCONFIRM = "G";
    private static Log log = LogFactory.getLog("PurReturnUtil");

    /**
     * 回写原单
     *
     * @param returnDyns
     * @param status
     */
    public static void writeBackRefundApplyConfirmStatus(DynamicObject[] returnDyns, String status) {

        // Null or empty input returns at once; later steps read returnDyns[0] for the entity name
        // and would fail on an empty array.
        if (returnDyns == null || returnDyns.length == 0) {
            return;
        }

        Long[] ids = new Long[returnDyns.length];
        for (int i = 0; i < returnDyns.length; i++) {
            // Every primary key is cast to Long, so a bill with another key type throws
            // ClassCastException.
            ids[i] = (Long) returnDyns[i].getPkValue();
        }
        // All ids are looked up under the entity type of the first bill, so the array must hold
        // one bill type; the result maps a source entity name to the source bill ids found.
        Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(returnDyns[0].getDynamicObjectType().getName(), ids);

        /* 处理退货申请单状态 */
        Set<Long> refundApplyBillIdSet = map.get("pm_purrefundapplybill");
        if (refundApplyBillIdSet != null && refundApplyBillIdSet.size() > 0) {
            // Only status A or B, in any letter case, is sent to the pm service; any other status
            // skips this call but still reaches the pur_request and mal_returnreq updates below.
            if ("A".equalsIgnoreCase(status) || "B".equalsIgnoreCase(status)) {
                // 调用后台服务
                Map<Object, Object> params = new HashMap<>();
                params.put("ids", new ArrayList<>(refundApplyBillIdSet));
                params.put("status", status);
                DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upRefundConfirmStatus", new Object[]{params});
            }

            /* 处理申请单关联采购申请单 */
            List<String> refundApplyBillIdList = refundApplyBillIdSet.stream().map(s -> s.toString()).collect(Collectors.toList());
            // Selects purchase requests that have any entry whose srcbillid is one of the refund
            // apply bill ids, with the ids passed as strings; only cfmstatus is loaded and then
            // overwritten with the given status.
            QFilter srcBillIdQFilter = new QFilter("materialentry.srcbillid", "in", refundApplyBillIdList);
            QFilter[] filters = new QFilter[]{srcBillIdQFilter};
            DynamicObject[] requestReqDyns = BusinessDataServiceHelper.load("pur_request",
                    "cfmstatus",
                    filters);
            for (DynamicObject requsetReqDyn : requestReqDyns) {
                requsetReqDyn.set("cfmstatus", status);
            }
            SRMStoreDataTraceHelper.saveStoreData(requestReqDyns);
        }

        /* 处理收货拒收申请单 */
        Set<Long> malReturnReqIdSet = map.get("mal_returnreq");
        if (malReturnReqIdSet != null && malReturnReqIdSet.size() > 0) {
            // Here the tracker already returned the mal_returnreq ids themselves, so the bills are
            // matched on id rather than through an entry's source field.
            QFilter srcBillIdQFilter = new QFilter("id", "in", malReturnReqIdSet);
            QFilter[] filters = new QFilter[]{srcBillIdQFilter};
            DynamicObject[] malRequestReqDyns = BusinessDataServiceHelper.load("mal_returnreq",
                    "cfmstatus",
                    filters);
            for (DynamicObject malRequestReqDyn : malRequestReqDyns) {
                malRequestReqDyn.set("cfmstatus", status);
            }
            SRMStoreDataTraceHelper.saveStoreData(malRequestReqDyns);
        }
    }

    /**
     * 分补货类型回写采购已退数量
     *
     * @param objs
     * @param isAdd
     */
    public static void writeBackPoSumReturnQty(DynamicObject[] objs, boolean isAdd) {
        Map<String, List<DynamicObject>> objListMap = new HashMap<String, List<DynamicObject>>(16);
        for (DynamicObject obj : objs) {
            // Bills are grouped by replenishtype; a null type forms its own group under the null
            // key, which HashMap allows.
            objListMap.computeIfAbsent(obj.getString("replenishtype"), k -> new ArrayList<>(16)).add(obj);
        }
        // Each group is written back in a separate call, so an order linked from bills of two
        // replenish types is loaded and changed once per group.
        for (Map.Entry<String, List<DynamicObject>> entrySet : objListMap.entrySet()) {
            List<DynamicObject> value = entrySet.getValue();
            String replenishtype = entrySet.getKey();
            Set<String> poIdSet = new HashSet<>(16);
            Map<String, List<DynamicObject>> poentryListMap = new HashMap<>(16);
            // Each poentryid in a group maps to that group's type, so writeBackPurOrder sees a
            // single type in any one call.
            Map<String, String> replenishTypePoentryIdMap = new HashMap<>(16);
            for (DynamicObject obj : value) {
                for (DynamicObject entry : obj.getDynamicObjectCollection("materialentry")) {
                    String poentryId = entry.getString("poentryid");
                    // Entries without an order entry id are skipped and contribute no order id.
                    if (StringUtils.isNotBlank(poentryId)) {
                        poIdSet.add(entry.getString("pobillid"));
                        poentryListMap.computeIfAbsent(poentryId, k -> new ArrayList<>(16)).add(entry);
                        replenishTypePoentryIdMap.put(poentryId, replenishtype);
                    }
                }
            }
            writeBackPurOrder(poIdSet, poentryListMap, replenishTypePoentryIdMap, isAdd);
        }
    }

    /**
     * 采购回写已退/已入库退货数量
     *
     * @param poIdSet             采购单ID
     * @param poentryListMap      采购单明细ID->收货单明细
     * @param replenishtypeMap    采购单明细ID->补货类型
     * @param isAdd               加减标识
     */
    private static void writeBackPurOrder(Set<String> poIdSet, Map<String, List<DynamicObject>> poentryListMap, Map<String, String> replenishtypeMap, boolean isAdd) {
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("id,billno,cfmstatus,billstatus,logstatus,org,srctype")
                .append(",materialentry.pobillid,materialentry.poentryid,materialentry.srcbillid")
                .append(",materialentry.sumrefundqty,materialentry.sumrefundbaseqty,materialentry.material,materialentry.unit,materialentry.basicunit")
                .append(",materialentry.id,materialentry.qty,materialentry.sumreceiveqty,materialentry.sumoutstockqty,materialentry.suminstockretqty")
                .append(",materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty")
                .append(",materialentry.suminstockqty,materialentry.suminstockbaseqty")
                .append(",materialentry.sumrecretqty,materialentry.sumrecretbaseqty")
                .append(",materialentry.suminstockretqty,materialentry.suminstockretbaseqty")
                .append(",materialentry.vmistockqty,materialentry.srcentryid,materialentry.entrystatus,materialentry.rowlogstatus")
                .append(",materialentry.basicqty,materialentry.iscontrolqty,materialentry.saloutbaseqtyup")
                .append(",materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty,materialentry.schedulebaseqty")
                .append(",materialentry.sumrejqty,materialentry.reavailableqty,materialentry.basereavailableqty");
        // Orders are filtered on their entries' pobillid, and each order entry is then matched to
        // return entries by its poentryid field, not by the entry's own id.
        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(),
                new QFilter[]{new QFilter("materialentry.pobillid", "in", poIdSet)});
        Map<String, String> logStoreMap = new HashMap<>(64);
        for (DynamicObject dyn : poDyns) {
            for (DynamicObject entry : dyn.getDynamicObjectCollection("materialentry")) {
                String poEntryIdString = entry.getString("poentryid");
                List<DynamicObject> receiveEntryDynList = poentryListMap.get(poEntryIdString);
                // Order entries with no linked return entries are left unchanged.
                if (receiveEntryDynList == null || receiveEntryDynList.isEmpty()) {
                    continue;
                }
                BigDecimal returnBasicQty = BigDecimal.ZERO;
                for (DynamicObject temp : receiveEntryDynList) {
                    // Absolute values are summed, so return entries with basicqty -3 and 2 give 5;
                    // isAdd alone decides whether the total grows or shrinks.
                    returnBasicQty = returnBasicQty.add(temp.getBigDecimal("basicqty").abs());
                }
                DynamicObject materialObj = entry.getDynamicObject("material");
                DynamicObject unitObj = entry.getDynamicObject("unit");
                DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                //不需要重新寻源的才改訂單的已退數量
                String needReSendFlag = replenishtypeMap.get(poEntryIdString);
                // Only replenish type "1" changes the refunded quantities; every matched entry
                // still gets the in-stock return update below.
                if ("1".equals(needReSendFlag)) {
                    BigDecimal sumrefundbaseqty = entry.getBigDecimal("sumrefundbaseqty");
                    BigDecimal sumrefundqty;
                    if (isAdd) {
                        sumrefundbaseqty = sumrefundbaseqty.add(returnBasicQty);
                        // The order-unit quantity is converted from the new base total, from the
                        // basic unit to the entry unit, rather than from the delta.
                        sumrefundqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrefundbaseqty, unitObj);
                    } else {
                        // No lower bound is applied, so subtracting more than was recorded gives a
                        // negative total.
                        sumrefundbaseqty = sumrefundbaseqty.subtract(returnBasicQty);
                        sumrefundqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrefundbaseqty, unitObj);
                    }
                    entry.set("sumrefundqty", sumrefundqty);
                    entry.set("sumrefundbaseqty", sumrefundbaseqty);
                }
                // In-stock return quantities follow the same add or subtract rule as above, for
                // every matched entry.
                BigDecimal suminstockretbaseqty = entry.getBigDecimal("suminstockretbaseqty");
                BigDecimal suminstockretqty;
                if (isAdd) {
                    suminstockretbaseqty = suminstockretbaseqty.add(returnBasicQty);
                    suminstockretqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockretbaseqty, unitObj);
                } else {
                    suminstockretbaseqty = suminstockretbaseqty.subtract(returnBasicQty);
                    suminstockretqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, suminstockretbaseqty, unitObj);
                }
                // Maps entry id to the new order-unit quantity, used only for the info log below.
                logStoreMap.put(entry.getPkValue().toString(), suminstockretqty.toPlainString());
                entry.set("suminstockretqty", suminstockretqty);
                entry.set("suminstockretbaseqty", suminstockretbaseqty);
            }
        }
        if (log.isInfoEnabled()) {
            log.info("writeBackPurOrder#logStoreMap:{}", SerializationUtils.toJsonString(logStoreMap));
        }
        // The changes exist only on the loaded objects until they reach
        // updateOrderCfmStatusByOrders; this method saves nothing itself.
        OrderUtil.updateOrderCfmStatusByOrders(poDyns);
    }

    /**
     * @see PurReturnSaveUtil#beforeAddEntity(List, Map, Map)
     */
    public static void handleBeforeExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>(16);
            DynamicObjectCollection entryCol = null;
            Set<String> poEntryIds = new HashSet<>(16);
            for (DynamicObject dyn : dyns) {
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
                    // No blank check is made here, so a missing poentryid also enters the set
                    // passed to getPurOrders.
                    poEntryIds.add(entry.getString("poentryid"));
                }
            }

            // The orders are loaded before the save hook runs, and these same objects are later
            // passed to changePurOrderStatus.
            DynamicObject[] poOrders = PurOrderStatusUtil.getPurOrders(poEntryIds);

            PurReturnSaveUtil helper = new PurReturnSaveUtil();
            helper.beforeAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);

            PurOrderStatusUtil.changePurOrderStatus(poOrders);
        }
    }

    /**
     * @see PurReturnSaveUtil#afterAddEntity(List, Map, Map)
     */
    public static void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
            // Unlike the before hook, no order entry ids are gathered here, and no order status
            // update follows the save hook.
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>();
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dyns) {
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            PurReturnSaveUtil helper = new PurReturnSaveUtil();
            helper.afterAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
            for (DynamicObject dyn : dyns) {
                // After the save hook, each bill's modifier is set to its creator object; a bill
                // with no creator gets a null modifier.
                dyn.set("modifier", dyn.getDynamicObject("creator"));
            }
        }
    }
}
