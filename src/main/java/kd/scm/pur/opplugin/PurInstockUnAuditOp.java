/*
 * Reverses the quantity write-backs of purchase in-stock bills when they are unaudited.
 * endOperationTransaction first splits the bills by business direction into return and normal
 * lists. It then takes one of two write-back paths: the RecOrInvWriteBackUtil path when its update
 * switch is on, otherwise the older path when the bills have a default "self" joint channel. After
 * that, return bills reset the refund application confirm status, normal bills close the linked
 * collaborative sales out-stocks, and both lists refresh order logistic status through the manual
 * scene handler.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.util.PurReturnUtil;

public class PurInstockUnAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurInstockUnAuditOp.class);

    /**
     * Adds the fields the write-back helpers read to the loaded data entities, so those values are
     * present in endOperationTransaction even when the form did not load them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("basicqty"); // 基本单位数量
        e.getFieldKeys().add("qty");// 数量
        e.getFieldKeys().add("poentryid");// 采购订单分录
        e.getFieldKeys().add("pobillid");// 采购订单
        e.getFieldKeys().add("srcbilltype");// 来源单类型
        e.getFieldKeys().add("srcbillid");// 源单
        e.getFieldKeys().add("srcentryid");// 源单分录
        e.getFieldKeys().add("replenishtype");// 补货方式
        e.getFieldKeys().add("businesstype");// 业务大类
        e.getFieldKeys().add("businessdirect");// 业务方向
        e.getFieldKeys().add("jointdatachannelid");// 协同通道
        e.getFieldKeys().add("materialentry.saloutnum");// 销售出库数量
        e.getFieldKeys().add("materialentry.saloutid");// 关联销售出库单ID
        e.getFieldKeys().add("materialentry.saloutentryid");// 关联销售出库单分录ID
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        List<DynamicObject> returnDys = new ArrayList<>(8);
        List<DynamicObject> normalDys = new ArrayList<>(8);
        // Each bill goes to exactly one list: only businessdirect equal to "return" counts as a
        // return, and any other value, including null, is treated as normal.
        for (DynamicObject dy : dyns) {
            String businessdirect = dy.getString("businessdirect");
            if ("return".equals(businessdirect)) {
                returnDys.add(dy);
            } else {
                normalDys.add(dy);
            }
        }
        
        // The two write-back paths are exclusive. If the switch is off and no default self channel
        // is found, no quantity write-back runs, but the status updates below still run.
        if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
            if (!CollectionUtils.isEmpty(returnDys)) {
                RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(returnDys, "unaudit");
            }
            if (!CollectionUtils.isEmpty(normalDys)) {
                RecOrInvWriteBackUtil.writeBackSumInstockQty(normalDys, "unaudit");
            }
        }else if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self")){
            // 反写采购订单的累计退货数量
            DynamicObject[] returnDyArray = returnDys.toArray(new DynamicObject[] {});
            if (!CollectionUtils.isEmpty(returnDys) &&  returnDyArray != null && returnDyArray.length > 0) {
                PurReturnUtil.writeBackPoSumReturnQty(returnDyArray, false);
            }
            if (!CollectionUtils.isEmpty(normalDys)) {
                DynamicObject[] normalDyArray = normalDys.toArray(new DynamicObject[] {});
                // On this path normal bills use the "delete" action of the generic write-back,
                // while the other path passes "unaudit".
                ScmcUtil.writeBackData(normalDyArray,"delete");
            }
        }
        
        // 退货数据反写退货申请单确认状态并更新物流状态
        if (!CollectionUtils.isEmpty(returnDys)) {
            DynamicObject[] returnDyArray = returnDys.toArray(new DynamicObject[] {});
            // Return bills set the refund application confirm status to "G".
            PurReturnUtil.writeBackRefundApplyConfirmStatus(returnDyArray, "G");
            // The same logistic-status scene runs separately for return bills and for normal
            // bills, each time with a new empty parameter map.
            ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderlogisticstatus", Arrays.asList(returnDyArray),
                new HashMap<>(8));
        }
        
        // 反审核更新物流状态
        if (!CollectionUtils.isEmpty(normalDys)) {
            DynamicObject[] normalDyArray = normalDys.toArray(new DynamicObject[] {});
            // Closing the collaborative sales out-stocks happens before the logistic-status
            // refresh for the same normal bills.
            PurSalOutStockHelper.closePurSaloutStock(normalDyArray, "unaudit"); // 关闭协同销售出库单
            ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderlogisticstatus", Arrays.asList(normalDyArray),
                new HashMap<>(8));
        }
        
    }

}
