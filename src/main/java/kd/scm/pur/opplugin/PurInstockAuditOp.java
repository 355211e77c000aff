/*
 * Handles what follows the audit of purchase in-stock bills. endOperationTransaction splits the
 * bills by businessdirect. For normal bills it updates auto-confirm status, writes the in-stock
 * quantity back and closes the related sales outbound bills; for return bills it updates
 * refund-apply confirm status and writes back returned quantities. A global switch in
 * RecOrInvWriteBackUtil picks between two write-back paths. After the operation's transaction,
 * every audited bill is passed to a "sendmsgtosup" operation on pur_instock.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.util.PurReturnUtil;

/**
 * 采购入库单 审核
 */
public class PurInstockAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurInstockAuditOp.class);


    /**
     * Makes sure the quantity, order and source links, direction and sales outbound entry fields
     * are loaded for the helpers below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("pobillid");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("businessdirect");
        e.getFieldKeys().add("replenishtype");
        e.getFieldKeys().add("materialentry.saloutnum");
        e.getFieldKeys().add("materialentry.saloutid");
        e.getFieldKeys().add("materialentry.saloutentryid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        OperateOption option = OperateOption.create();
        // isStrict is set to "false" for the sub-operation, and it receives all audited bills,
        // return bills included.
        option.setVariableValue("isStrict", "false");
        OperationServiceHelper.executeOperate("sendmsgtosup",
                "pur_instock",
                dyns,
                option);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dyns = e.getDataEntities();
        List<DynamicObject> normalDys = new ArrayList<>(8);
        List<DynamicObject> returnDys = new ArrayList<>(8);
        for (DynamicObject dy : dyns) {
            String businessdirect = dy.getString("businessdirect");
            // Only the exact value "return" marks a return bill; null or any other value is
            // handled as a normal bill.
            if ("return".equals(businessdirect)) {
                returnDys.add(dy);
            } else {
                normalDys.add(dy);
            }
        }
        log.info("###执行反写!");
        DynamicObject[] normalDyArray = normalDys.toArray(new DynamicObject[0]);
        //审核成功后更新自动确认入库单信息
        if (normalDyArray != null && normalDyArray.length > 0) {
            PurInStockHelper.updateAutoConfirmStatus(normalDyArray);
            // When the switch is off, the older write-back runs only if hasDefaultJointChannel
            // holds for "self", checked over all bills rather than just the normal ones.
            if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
                RecOrInvWriteBackUtil.writeBackSumInstockQty(normalDys,"audit");
            } else {
                if (PurJointChannelHelper.hasDefaultJointChannel(dyns, "self")) {
                    ScmcUtil.writeBackData(normalDyArray, "audit");
                }
            }
            // Sales outbound bills are closed on both write-back paths.
            PurSalOutStockHelper.closePurSaloutStock(normalDyArray,"audit");
        }

        DynamicObject[] returnDyArray = returnDys.toArray(new DynamicObject[0]);
        if (returnDyArray != null && returnDyArray.length > 0) {
            //审核成功后，更新退货申请单确认状态
            PurReturnUtil.writeBackRefundApplyConfirmStatus(returnDyArray, "F");
            if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
                RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(returnDys,"audit");
            } else {
                // The same "self" channel check gates the return write-back, again over the full
                // bill array.
                if (PurJointChannelHelper.hasDefaultJointChannel(dyns, "self")) {
                    PurReturnUtil.writeBackPoSumReturnQty(returnDyArray, true);
                }
            }
        }
    }
}
