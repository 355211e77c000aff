/*
 * After a receipt-return notice is unaudited, undoes what its audit did. With the write-back
 * switch on, the batch goes to RecOrInvWriteBackUtil with "unaudit", and the return bills' refund
 * applications get confirm status G. Otherwise, on the mall path, the return bills set refund
 * status G and their pushed scp_salreturn bills are unaudited and deleted. Reconciliation rows
 * keyed by their entry ids are removed, and the order return totals are reduced for the same bills
 * the audit counted. The touched orders are then re-synced to the mall. A failure while removing
 * the sales returns throws and stops the later steps.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReceiptReturnUtil;
import kd.scm.pur.opplugin.util.PurReturnUtil;

/**
 *
 * @Description 采购退料通知单反审核事件
 *
 */
public class PurReceiptReturnUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Read from parameter config each time the plug-in is instantiated.
     */
    private final Boolean scconsistencyservice = ParamConfigUtil.getBooleanParamConfig("scconsistencyservice");
    private static final Log log = LogFactory.getLog(PurReceiptReturnUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("pobillid");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("replenishtype");
        e.getFieldKeys().add("isreturn");
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("basicqty");// 基本单位数量
        e.getFieldKeys().add("materialentry.saloutnum");
        e.getFieldKeys().add("materialentry.saloutid");
        e.getFieldKeys().add("materialentry.saloutentryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] objs = e.getDataEntities();
        // With the switch on, the shared util handles the quantity reversal, and only the refund
        // status step is done here.
        if (RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
          List<DynamicObject> normalDys = Arrays.asList(objs).stream().collect(Collectors.toList());
          RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(normalDys, "unaudit");
          // Filled only with return bills. It may stay empty, in which case an empty array is
          // passed to the refund status step.
          List<DynamicObject> receipReturnDyns = new ArrayList<>(8);
          for (DynamicObject obj : objs) {
            if (obj.getBoolean("isreturn")) {
                receipReturnDyns.add(obj);
            }
          }
          PurReturnUtil.writeBackRefundApplyConfirmStatus(receipReturnDyns.toArray(new DynamicObject[0]), "G");
        } else {
          // Uses the same three checks as the audit plug-in, including reading the business type
          // of the first bill only.
          if(PurJointChannelHelper.hasDefaultJointChannel(objs, "self") || ApiConfigUtil.hasRepcConfig() || MalNewOrderUtils.checkIsGoodsBizType(objs[0].getDynamicObject("businesstype"))){
            log.info("###执行反写!");
            List<DynamicObject> receipReturnDyns = new ArrayList<>();
            List<Long> billIds = new ArrayList<>();
            Set<String> poEntryPks = new HashSet<String>();
            DynamicObjectCollection cols;
            for(DynamicObject obj : objs){
              if(obj.getBoolean("isreturn")){
                  receipReturnDyns.add(obj);
                  // Primary keys are cast to Long because deletTargetBill passes them as a Long
                  // array to the tracker lookup.
                  billIds.add((Long) obj.getPkValue());
              }
              cols= obj.getDynamicObjectCollection("materialentry");
              for(DynamicObject item : cols){
                  // Ids come from all bills, return or not, and duplicates collapse in the Set.
                  poEntryPks.add(item.getString("poentryid"));
              }
            }
            // Order of steps: refund status, then removal of the sales returns, then the
            // relations, then quantities, then mall sync. An exception from deletTargetBill leaves
            // all later steps unrun.
            if(receipReturnDyns.size() > 0){
              PurReturnUtil.writeBackRefundApplyConfirmStatus(receipReturnDyns.toArray(new DynamicObject[0]), "G");
              //同步删除下游销售退货单
              deletTargetBill(billIds);
              //删除对账关系
              deletCheckRelation(receipReturnDyns);
              //采购订单累计退货数量减掉相应值
              // 与审核一致：只有不含金额控制行类型的退货单才减回（审核时只为它们加过）
              PurReceiptReturnUtil.writeBackPoSumRecRetQty(receipReturnDyns.stream().filter(dyn -> dyn.getDynamicObjectCollection("materialentry")
                      .stream().noneMatch(LineTypeUtil::isAmountLineTypeControlCriterion)).collect(Collectors.toList()), false);
              //写回采购订单到mal
              DynamicObject[] purOrders = OrderUtil.getOrdersByPoEntryIdS(getSelectProperties(), poEntryPks);
              // Mall re-sync runs only when orders were found.
              if (!CollectionUtils.isEmpty(Arrays.asList(purOrders))) {
                OrderUtil.updateMalOrderByOrder(purOrders);
              }
            }

          }
    }
	}
	
	private static String getSelectProperties() {
		return "billno,billstatus,logstatus,srctype,cfmstatus,"
			  +"materialentry.qty,"
			  +"materialentry.srcentryid,"
			  +"materialentry.srcbillid,"
		      +"materialentry.suminstockretqty,"
			  +"materialentry.sumrecretqty,materialentry.poentryid,materialentry.sumoutstockqty,"
			  +"materialentry.sumreceiptqty,"
			  +"materialentry.suminstockqty,"
			  +"materialentry.entrystatus,"
			  +"materialentry.rowlogstatus";
	}
	
	/**
	 * 删除采购退料单的对账关系
	 * @param receipReturnDyns
	 */
	private void deletCheckRelation(List<DynamicObject> receipReturnDyns){
	    // Collects the primary key of every entry row across the return bills, as strings, for the
	    // relation filter.
	    List<String> entryIdList = new ArrayList<>();
		for(DynamicObject dyn : receipReturnDyns){
			DynamicObjectCollection entryDyns = dyn.getDynamicObjectCollection("materialentry");
			for(DynamicObject entryDyn : entryDyns){
				entryIdList.add(entryDyn.getPkValue().toString());
			}
		}
		
		// Matches pur_checkrelation rows whose srcentryid is one of these receipt entry ids.
		QFilter filter = new QFilter("srcentryid", "in", entryIdList);
		
		DeleteServiceHelper.delete("pur_checkrelation", new QFilter[]{filter});
		
		log.info("删除对账关系srcentryid:"+entryIdList);
	}
	
	/**
	 * 删除电子卖场下游销售退货单
	 * @param billIds
	 */
	private void deletTargetBill(List<Long> billIds){
		// Asks the business-flow tracker for bills pushed from these scp_receipt bills, keyed by
		// target entity. Only the scp_salreturn set is used, and a missing key yields null.
		Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper.findTargetBills("scp_receipt", billIds.toArray(new Long[billIds.size()]));
		Set<Long> targetIdSet =  linkBills.get("scp_salreturn");
		
		// When no linked sales return is found, there is nothing to undo.
		if(null != targetIdSet && targetIdSet.size() > 0){
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", String.valueOf(false));
			option.setVariableValue("ishasright", String.valueOf(true));
			// Unaudit runs first. On failure, every error or validation message is logged and
			// thrown as KDBizException, so delete is never attempted.
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "scp_salreturn", targetIdSet.toArray(), option);
			if(!unAuditResult.isSuccess()){
				log.error("反审核销售退货单失败："+ExceptionUtil.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));
			}
			// Delete runs on the same ids with the same options, and a failure is logged and
			// thrown the same way.
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "scp_salreturn", targetIdSet.toArray(), option);
			if(!deleteResult.isSuccess()){
				log.error("@@删除目标单销售退货失败："+ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
			}
			log.info("删除销售退货单："+targetIdSet);
		}

	}
}
