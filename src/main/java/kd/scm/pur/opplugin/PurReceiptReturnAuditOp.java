/*
 * After a purchase receipt-return notice is audited, adds the returned quantities to the purchase
 * orders and, on the mall path, creates the downstream sales return. With the receipt/invoice
 * write-back switch on, the whole batch goes to RecOrInvWriteBackUtil. Otherwise writebackOrder
 * picks out the return bills and pushes and audits scp_salreturn bills from them. It then links
 * reconciliation relations, raises the order's cumulative return quantity and re-syncs the touched
 * orders to the mall. PurReceiptReturnUnAuditOp undoes these steps.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.RecOrInvWriteBackUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.opplugin.util.PurReceiptReturnUtil;

/**
 *
 * @Description 采购退料通知单审核事件
 *
 */
public class PurReceiptReturnAuditOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(PurReceiptReturnAuditOp.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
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
		e.getFieldKeys().add("materialentry.linetype");// 行类型
		e.getFieldKeys().add("basicqty");// 基本单位数量
		e.getFieldKeys().add("materialentry.saloutnum");
		e.getFieldKeys().add("materialentry.saloutid");
		e.getFieldKeys().add("materialentry.saloutentryid");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		DynamicObject[] objs= e.getDataEntities();
		// The two paths are exclusive: with the switch on, every bill goes to the shared util with
		// "audit"; with it off, the gated logic in writebackOrder runs instead.
		if(RecOrInvWriteBackUtil.isRecOrInvWriteBackUpdate()) {
          List<DynamicObject> normalDys = Arrays.asList(objs).stream().collect(Collectors.toList());
          RecOrInvWriteBackUtil.writeBackPurOrderSumRetQty(normalDys, "audit");
        } else {
          writebackOrder(objs);
        }
	}
	
	/**
	 * Uses the same three-way gate as the other receipt plug-ins: a self joint channel, a REPC
	 * config, or the first bill's goods business type.
	 */
	private static void writebackOrder(DynamicObject[] objs){
		if(PurJointChannelHelper.hasDefaultJointChannel(objs, "self") || ApiConfigUtil.hasRepcConfig() || MalNewOrderUtils.checkIsGoodsBizType(objs[0].getDynamicObject("businesstype"))){
			log.info("###执行反写!");

			DynamicObjectCollection cols;
			List<DynamicObject> receipReturnDyns = new ArrayList<>();
			List<DynamicObject> receipReturnNotAcceptDyns = new ArrayList<>();
			Set<String> poEntryPks = new HashSet<String>();
			for(DynamicObject obj : objs){
				cols= obj.getDynamicObjectCollection("materialentry");
				// Becomes true if any row of this bill has an amount-controlled line type, and the
				// loop stops at the first match. Rows [normal, amount, normal] give true; an empty
				// entry gives false.
				boolean amountLineTypeControlCriterion = false;
				// 根据行类型控制是否走后续卖场流程
				for (DynamicObject row : cols) {
					amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(row);
					if (amountLineTypeControlCriterion) {
						break;
					}
				}
				// Only return bills feed the push. Those with no amount-controlled row also get
				// the quantity write-back.
				if(obj.getBoolean("isreturn")){
					receipReturnDyns.add(obj);
					if(!amountLineTypeControlCriterion) {
						receipReturnNotAcceptDyns.add(obj);
					}
				}
				// Order entry ids come from every bill in the batch, return or not, and the Set
				// drops repeats, so each order entry is looked up once.
				for(DynamicObject item : cols){
					poEntryPks.add(item.getString("poentryid"));
				}
			}
			//产生电子卖场销售退货单
			if(receipReturnDyns.size() > 0){
				// 获取到已经生成的目标单
				List<DynamicObject> tarDataList = BillPushAssistUtil.pushToTargetAuditBill(receipReturnDyns, "scp_receipt", "materialentry", "scp_salreturn");
				// 建立对账关联关系
				CheckRelationUtil.createCheckRelation(receipReturnDyns, tarDataList, "pur_receipt");
				// 不含金额控制行类型的退货单才反写采购订单的累计退货数量
				if(receipReturnNotAcceptDyns.size()>0) {
					// true adds the returned quantity to the order's cumulative receipt-return
					// total. Unaudit passes false for the same filtered set of bills.
					PurReceiptReturnUtil.writeBackPoSumRecRetQty(receipReturnNotAcceptDyns, true);
				}
				//写回采购订单到mal
				DynamicObject[] purOrders = OrderUtil.getOrdersByPoEntryIdS(getSelectProperties(), poEntryPks);
				// Orders are pushed to the mall only when the lookup found some.
				if (!CollectionUtils.isEmpty(Arrays.asList(purOrders))) {
					OrderUtil.updateMalOrderByOrder(purOrders);
				}
			}
		}
	}
	
	/**
	 * Property list that OrderUtil loads for each purchase order passed to the mall update.
	 */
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
}
