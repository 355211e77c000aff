/*
 * After a purchase return is audited, marks the linked refund applications with confirm status F,
 * updates the purchase orders' cumulative return quantity and sends a message to the supplier.
 * With the write-back switch on, the shared util takes the batch with "audit". Otherwise, and only
 * for a self joint channel, sales return bills are pushed and audited from the batch, the order
 * return quantity is raised, and reconciliation relations are created from the pushed bills. The
 * refund status step and the supplier message run in every case.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReturnUtil;

/**
 * 采购退货单审核后事件
 *
 *
 */
public class PurReturnAuditOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(PurReturnAuditOp.class);
	/**
	 * Cached parameter, read each time the plug-in is instantiated.
	 */
	private final Boolean scconsistencyservice =ParamConfigUtil.getCacheBooleanParamConfig("scconsistencyservice");

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("poentryid");
		e.getFieldKeys().add("pobillid");
		e.getFieldKeys().add("srcbilltype");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcentryid");
		e.getFieldKeys().add("replenishtype");
		e.getFieldKeys().add("basicqty");// 基本单位数量

		e.getFieldKeys().add("materialentry.saloutnum");
		e.getFieldKeys().add("materialentry.saloutid");
		e.getFieldKeys().add("materialentry.saloutentryid");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] returnDyns = e.getDataEntities();
		// 修改退款申请单状态为F
		PurReturnUtil.writeBackRefundApplyConfirmStatus(returnDyns,"F");
		if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
			List<DynamicObject> normalDys = Arrays.asList(returnDyns).stream().collect(Collectors.toList());
			RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(normalDys, "audit");
		} else {
			// Unlike the receipt plug-ins, this gate checks only the self joint channel, not the
			// REPC config or the business type. The push comes first because createCheckRelation
			// takes the target bills it returns.
			if(PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self")){
				// 执行推送目标单并审核-销售退货单
				List<DynamicObject> tarDataList = BillPushAssistUtil.pushToTargetAuditBill(Arrays.asList(returnDyns), "scp_return", "materialentry", "scp_salreturn");
				//采购退货单反写采购订单累计退货数量
				PurReturnUtil.writeBackPoSumReturnQty(returnDyns, true);
				// 创建对账关系
				CheckRelationUtil.createCheckRelation(Arrays.asList(returnDyns), tarDataList, "pur_return");
			}
		}
		DynamicObject[] dyns = e.getDataEntities();
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", "false");
		// Runs sendmsgtosup on pur_return for the whole batch with isStrict false, whichever
		// write-back branch ran.
		OperationServiceHelper.executeOperate("sendmsgtosup", "pur_return", dyns, option);
	}
	


}
