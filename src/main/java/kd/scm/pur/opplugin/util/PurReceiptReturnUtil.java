/*
 * Keeps purchase order quantities in step with purchase return documents. writeBackPoSumRecRetQty
 * groups the returns by replenishtype. For each group it gathers the order ids, the return rows
 * per order entry and the type per entry, then calls writeBackPurOrder once per group.
 * writeBackPurOrder loads the referenced orders and adds or subtracts the returned base quantity
 * on each matched entry. It converts the result back to the order unit and hands the changed
 * orders to OrderUtil.updateOrderCfmStatusByOrders.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;

/**
 * @Description
 * 与采购退货相关联的方法
 */
public class PurReceiptReturnUtil {
    private static Log log = LogFactory.getLog("PurRequestUtil");

    /**
     * 回填采购订单已退货数量
     * @param objs 单据实体
     * @param isAdd 是否为正常退货单：true 新增 false 撤销、作废
     */
    public static void writeBackPoSumRecRetQty(List<DynamicObject> objs, boolean isAdd){
        Map<String, List<DynamicObject>> objListMap = new HashMap<>(16);
        for(DynamicObject obj : objs){
            objListMap.computeIfAbsent(obj.getString("replenishtype"), k -> new ArrayList<>(16)).add(obj);
        }
        // Each replenishtype group gets its own order load and write-back, so an order referenced
        // from two groups is loaded and adjusted once per group.
        for(Map.Entry<String, List<DynamicObject>> entrySet : objListMap.entrySet()){
            List<DynamicObject> value = entrySet.getValue();
            String replenishtype = entrySet.getKey();
            Set<String> poIdSet = new HashSet<>(16);
            Map<String,List<DynamicObject>> poentryListMap = new HashMap<>(16);
            Map<String,String> replenishtypeMap = new HashMap<>(16);
            for(DynamicObject obj : value){
                for(DynamicObject entry : obj.getDynamicObjectCollection("materialentry")){
                    String poentryId = entry.getString("poentryid");
                    // Rows without an order entry id are ignored. Rows from several returns that
                    // point at the same entry are pooled under that id, so their quantities add up
                    // in one pass.
                    if(StringUtils.isNotBlank(poentryId)){
                        poIdSet.add(entry.getString("pobillid"));
                        poentryListMap.computeIfAbsent(poentryId, k -> new ArrayList<>(16)).add(entry);
                        replenishtypeMap.put(poentryId, replenishtype);
                    }
                }
            }
            writeBackPurOrder(poIdSet, poentryListMap, replenishtypeMap, isAdd);
        }
    }


    /**
     * 回写采购订单的退货数量、退补数量
     * @param poIdSet       采购订单ID
     * @param poentryListMap 订单分录ID对应的退货分录
     * @param replenishtypeMap 订单分录ID对应的补货方式
     * @param isAdd 是否为正常退货单：true 新增 false 撤销、作废
     */
    private static void writeBackPurOrder(Set<String> poIdSet, Map<String,List<DynamicObject>> poentryListMap, Map<String,String> replenishtypeMap, boolean isAdd) {
        StringBuilder selectSb = new StringBuilder();
        selectSb.append("billno,billstatus,logstatus,cfmstatus,srctype,materialentry.sumrecretqty,materialentry.pobillid,materialentry.poentryid")
                .append(",materialentry.sumrecretbaseqty,materialentry.sumreceiptqty,materialentry.sumreceiptbaseqty")
                .append(",materialentry.qty,materialentry.sumrefundqty,materialentry.sumrefundbaseqty")
                .append(",materialentry.suminstockqty,materialentry.sumoutstockqty,materialentry.suminstockretqty")
                .append(",materialentry.vmistockqty,materialentry.srcentryid")
                .append(",materialentry.material,materialentry.unit,materialentry.basicunit,materialentry.rowlogstatus")
                .append(",materialentry.basicqty,materialentry.iscontrolqty,materialentry.saloutbaseqtyup")
                .append(",materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty,materialentry.schedulebaseqty,materialentry.suminstockbaseqty")
                .append(",materialentry.sumrejqty,materialentry.reavailableqty,materialentry.basereavailableqty");

        Map<String, String> logStoreMap = new HashMap<>(64);
        // Orders are selected through the entry field pobillid and loaded with only the listed
        // fields. Entries with no return rows in this group are skipped below and keep their
        // values.
        DynamicObject[] poDyns = BusinessDataServiceHelper.load("pur_order", selectSb.toString(), new QFilter[]{new QFilter("materialentry.pobillid", "in", poIdSet)});
        for(DynamicObject dyn : poDyns){
            for(DynamicObject entry: dyn.getDynamicObjectCollection("materialentry")){
                List<DynamicObject> receiveEntryDynList = poentryListMap.get(entry.getString("poentryid"));
                if(receiveEntryDynList==null || receiveEntryDynList.isEmpty()){
                    continue;
                }
                BigDecimal returnBasicQty = BigDecimal.ZERO;
                // abs makes the sign of basicqty irrelevant. Return rows of -3 and 2 give 5, so an
                // existing sumrecretbaseqty of 10 becomes 15 on add and 5 on cancel.
                for(DynamicObject temp : receiveEntryDynList){
                    returnBasicQty = returnBasicQty.add(temp.getBigDecimal("basicqty").abs());
                }
                BigDecimal sumrecretbaseqty = entry.getBigDecimal("sumrecretbaseqty");
                BigDecimal sumrefundbaseqty = entry.getBigDecimal("sumrefundbaseqty");
                BigDecimal sumrefundqty = entry.getBigDecimal("sumrefundqty");
                DynamicObject materialObj = entry.getDynamicObject("material");
                DynamicObject unitObj = entry.getDynamicObject("unit");
                DynamicObject basicUnitObj = entry.getDynamicObject("basicunit");
                String replenishtype = replenishtypeMap.get(entry.getString("poentryid"));
                BigDecimal sumrecretqty;
                if(isAdd){// 新增采购退货单
                    //采购退货数量、基本单位采购退货数量
                    sumrecretbaseqty = sumrecretbaseqty.add(returnBasicQty);
                    // The order-unit quantity is recomputed from the whole new base total through
                    // the material's unit conversion, not by converting only the change.
                    sumrecretqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrecretbaseqty, unitObj);
                }else {//作废、撤销采购退货单
                    //采购退货数量、基本单位采购退货数量
                    sumrecretbaseqty = sumrecretbaseqty.subtract(returnBasicQty);
                    sumrecretqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrecretbaseqty, unitObj);
                }

                // Only replenishtype "1" also moves the refund quantities; for any other type the
                // loaded refund values are written back unchanged.
                if("1".equals(replenishtype)){ //补单退货
                    if(isAdd) {// 新增采购退货单时，回写采购订单的退补数量、基本单位退补数量
                        sumrefundbaseqty = sumrefundbaseqty.add(returnBasicQty);
                        sumrefundqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrefundbaseqty, unitObj);
                    }else{//作废、撤销采购退货单-更新采购订单的退补数量、基本单位退补数量
                        sumrefundbaseqty = sumrefundbaseqty.subtract(returnBasicQty);
                        sumrefundqty = CommonUtil.getDesQtyConv(materialObj, basicUnitObj, sumrefundbaseqty, unitObj);
                    }
                }
                // logStoreMap records the new order-unit return quantity per entry id for the
                // single info log after the loop; the JSON is built only when info logging is on.
                logStoreMap.put(entry.getString("poentryid"), sumrecretqty.toPlainString());
                entry.set("sumrecretqty", sumrecretqty);
                entry.set("sumrecretbaseqty",sumrecretbaseqty);
                entry.set("sumrefundqty",sumrefundqty);
                entry.set("sumrefundbaseqty",sumrefundbaseqty);
            }
        }
        if(log.isInfoEnabled()) {
            log.info("writeBackPurOrder#logStoreMap:{}", SerializationUtils.toJsonString(logStoreMap));
        }
        // All loaded orders are passed on, including those whose entries were not touched.
        OrderUtil.updateOrderCfmStatusByOrders(poDyns);
    }
}
