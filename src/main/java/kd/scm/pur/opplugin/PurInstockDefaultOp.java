/*
 * Acts as the default operation plugin for purchase in-stock bills. Before the transaction, it
 * triggers an in-stock update for each bill id and hands non-return bills to
 * PurInstockUtil.handleBeforeExecute. One flag tells it whether any of the eas, xkcloud or ierp
 * joint channels is the default, and a second tells it whether eas is. At the end of the
 * transaction, it repeats the per-bill update and writes return bills back to purchase orders,
 * either through RecOrInvWriteBackUtil or through writeBackOrder depending on a global switch.
 * Normal bills then get after-handling, an auto-confirm status update and a sales outbound close.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.util.PurInstockUtil;

/**
 * 采购入库单 操作服务插件
 */
public class PurInstockDefaultOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The wildcards "*" and "materialentry.*" request every header and entry field; the named
        // keys are listed alongside them.
        e.getFieldKeys().add("*");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("sumtax");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("sumtaxamount");
        e.getFieldKeys().add("businessdirect");
        e.getFieldKeys().add("materialentry.*");
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("materialentry.seq");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.taxamount");
        e.getFieldKeys().add("materialentry.tax");
        e.getFieldKeys().add("materialentry.price");
        e.getFieldKeys().add("materialentry.amount");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.basicqty");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.linetype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("purtype");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("materialentry.saloutnum");
        e.getFieldKeys().add("materialentry.saloutid");
        e.getFieldKeys().add("materialentry.saloutentryid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // Called once per bill with its id as a string, here and again at the end of the
            // transaction.
            PurInStockHelper.tryExecuteInStockUpdate(bill.getString("id"));
        }
        List<DynamicObject> normalDys = new ArrayList<>(8);
        for (DynamicObject dy : e.getDataEntities()) {
            String businessdirect = dy.getString("businessdirect");
            if (!"return".equals(businessdirect)) {
                normalDys.add(dy);
            }
        }
        // Each channel check runs over all bills, return bills included; the three results are
        // combined by OR, and easConfig is also passed on alone.
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas");
        boolean xkScmConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");
        boolean iERPConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "ierp");
        // Return bills get no before-transaction handling.
        if (!CollectionUtils.isEmpty(normalDys)) {
            PurInstockUtil.handleBeforeExecute(normalDys.toArray(new DynamicObject[0]), easConfig || xkScmConfig || iERPConfig, easConfig);
        }
    }

    /**
     * Returns at once unless one of the eas, xkcloud or ierp channels was found, so nothing is
     * written back otherwise.
     */
    private void writeBackOrder(List<DynamicObject> returnDys, boolean erpFlag) {
        if (!erpFlag) {
            return;
        }
        Map<String, Map<String, Object>> headDataMap = new HashMap<>(8);
        for (DynamicObject dyn : returnDys) {
            // The lower-cased bill number is the key, so two bills whose numbers differ only in
            // case share one entry and the later one wins.
            String number = dyn.getString("billno").toLowerCase();
            headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
        }
        // The header map lets OrderUtil pair each bill with its "materialentry" rows when it
        // builds the objects to write back.
        List<DynamicObject> writeBackDynamicObjects = OrderUtil.getWriteBackObjesByOrder(returnDys, headDataMap, "materialentry");

        List<DynamicObject> writeBackDynamicObjReturn = new ArrayList<>(8);
        List<DynamicObject> writeBackDynamicObj = new ArrayList<>(8);
        for (DynamicObject dyn : writeBackDynamicObjects) {
            String replenishType = dyn.getString("replenishtype");
            // Objects with replenishtype "1" are collected apart from the rest; each group is
            // written back by its own call with the same field "suminstockretqty", entry
            // "materialentry" and action "audit".
            if ("1".equals(replenishType)) {
                writeBackDynamicObjReturn.add(dyn);
            } else {
                writeBackDynamicObj.add(dyn);
            }
        }
        if (writeBackDynamicObjReturn.size() > 0) {
            OrderUtil.writeBackOrderReturnInfo(writeBackDynamicObjReturn, Collections.singletonList("suminstockretqty"), "materialentry", "audit");
        }
        if (writeBackDynamicObj.size() > 0) {
            OrderUtil.writeBackOrderReturnInfo(writeBackDynamicObj, Collections.singletonList("suminstockretqty"), "materialentry", "audit");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            PurInStockHelper.tryExecuteInStockUpdate(bill.getString("id"));
        }
        List<DynamicObject> normalDys = new ArrayList<>(8);
        List<DynamicObject> returnDys = new ArrayList<>(8);
        for (DynamicObject dy : e.getDataEntities()) {
            String businessdirect = dy.getString("businessdirect");
            if ("return".equals(businessdirect)) {
                returnDys.add(dy);
            } else {
                normalDys.add(dy);
            }
        }
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas");
        boolean xkScmConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");
        boolean iERPConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "ierp");
        //退货单反写订单
        if (!CollectionUtils.isEmpty(returnDys)) {
            // With the switch on, the write-back objects are built the same way as in
            // writeBackOrder but are handed to RecOrInvWriteBackUtil, with no channel check.
            if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
                Map<String, Map<String, Object>> headDataMap = new HashMap<>(8);
                for (DynamicObject dyn : returnDys) {
                    String number = dyn.getString("billno").toLowerCase();
                    headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                }
                List<DynamicObject> writeBackDynamicObjects = OrderUtil.getWriteBackObjesByOrder(returnDys, headDataMap, "materialentry");
                RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty( writeBackDynamicObjects,"audit");
            } else {
                writeBackOrder(returnDys, easConfig || xkScmConfig || iERPConfig);
            }
        }
        if (!CollectionUtils.isEmpty(normalDys)) {
            // All three steps receive the same normal bills, each as a fresh array.
            PurInstockUtil.handleAfterExecute(normalDys.toArray(new DynamicObject[0]), easConfig || xkScmConfig || iERPConfig, easConfig);
            PurInStockHelper.updateAutoConfirmStatus(normalDys.toArray(new DynamicObject[0]));
            PurSalOutStockHelper.closePurSaloutStock(normalDys.toArray(new DynamicObject[0]),"audit");
        }
    }
}
