/*
 * After a purchase receipt notice is unaudited, reverses the receipt's effect on purchase orders.
 * The batch counts as a return batch if any bill has isreturn set. A return batch only reverses
 * return quantities, and only when the write-back switch is on. A non-return batch reverses
 * received quantity or amount, either through the shared util or through ScmcUtil on the mall
 * path. It then refreshes order logistics status through a manual scene and calls
 * PurSalOutStockHelper.closePurSaloutStock with "unaudit".
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;

/**
 * @Description 采购收料通知单反审核后事件
 */
public class PurReceiptUnAuditOp extends AbstractOperationServicePlugIn{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {// 增加预处理属性值
		e.getFieldKeys().add("materialentry.pobillno");
		e.getFieldKeys().add("materialentry.qty");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.pobillid");
		e.getFieldKeys().add("isreturn");
		e.getFieldKeys().add("materialentry");
		e.getFieldKeys().add("replenishtype");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.pobillid");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcentryid");
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("basicqty");
		e.getFieldKeys().add("materialentry.linetype");// 行类型


		e.getFieldKeys().add("materialentry.taxamount");// 税额
		e.getFieldKeys().add("jointdatachannelid");// 协同渠道
		e.getFieldKeys().add("materialentry.saloutentryid");
		e.getFieldKeys().add("materialentry.saloutnum");
		e.getFieldKeys().add("materialentry.saloutid");//来源销售出库单ID
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dyns = e.getDataEntities();
		boolean isReturn = false;
		// A single return bill marks the whole batch. With three bills of which one is a return,
		// isReturn is true, and none of the three gets the receipt write-back or the
		// sales-outbound step.
		for(DynamicObject dy:dyns){
			Boolean isReturnBool = dy.getBoolean("isreturn");
			if(isReturnBool){
				isReturn = true;
			}
		}
		// An empty batch skips every step.
		if(dyns != null && dyns.length >0){
			if(isReturn){
			  // For a return batch with the switch off, nothing is written back here.
			  if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
			    List<DynamicObject> normalDys = Arrays.asList(dyns).stream().collect(Collectors.toList());
			    RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(normalDys, "unaudit");
			  }
			} else {
			  // With the switch on, the shared util reverses the received quantity or amount, and
			  // then the manual scene updates order logistics status.
			  if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
			    List<DynamicObject> normalDys = Arrays.asList(dyns).stream().collect(Collectors.toList());
			    RecOrInvWriteBackUtil.writeBackSumReceiveQtyOrAmount(normalDys, "unaudit");
		        ScMultiDataHandleServiceHelper.executeManualSceneHandle(
		            "manualorderlogisticstatus", Arrays.asList(dyns), new HashMap<String, Object>(8));
          } else {
            // 判断是否为电子卖场启用参数
            if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self") || ApiConfigUtil.hasRepcConfig() || MalNewOrderUtils.checkIsGoodsBizType(dyns[0].getDynamicObject("businesstype"))) {
              //采购收料通知单反审核后回写采购订单
              ScmcUtil.writeBackData(dyns, "delete");
              // Runs only inside the mall gate, after writeBackData with "delete". If no gate
              // check holds, the switch-off path writes nothing back.
              ScMultiDataHandleServiceHelper.executeManualSceneHandle(
                  "manualorderlogisticstatus", Arrays.asList(dyns), new HashMap<String, Object>(8));
            }
          }
			}
			if(!isReturn){//退货单不反写
				// Runs whatever the switch setting, but only for non-return batches.
				PurSalOutStockHelper.closePurSaloutStock(dyns, "unaudit");
			}
		}


	}
}
