/*
 * Decides whether the selected invoice detail rows may be voided. Selected entry ids come from the
 * serialized list selection in the operate option, and all detail rows of the invoices in the
 * batch are fetched in one query. For each invoice, selected rows with a pay bill number are split
 * by pay type. An error is added if a linked payable bill is not written off or a linked public
 * reimbursement bill is in a status other than D or H. For cancelbizdeduct, or when a selected row
 * comes from a deduct bill type, every unselected row with a pay bill number must have status E.
 */
package kd.scm.pur.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 关联应付单已经发生冲销是否可以作废的校验
 *
 */
public class PurInvoiceApFinalBillHasWriteenoffValidator extends AbstractValidator{
	private static Log	 log = LogFactory.getLog(PurInvoiceApFinalBillHasWriteenoffValidator.class);

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		log.info("@@@kd.scm.pur.opplugin.validator.PurInvoiceApFinalBillHasWriteenoffValidator.validate");
		// Stays empty when the option is missing or holds no selection; then no row counts as
		// selected, so no pay bills are checked and no deduct row is flagged.
		ArrayList<Object> selectedIdSet = new ArrayList<>(8);
		// 从操作选项中取选中的分录行ID
		OperateOption option = getOption();
		if (option != null) {
			String selectedRowCollection = getOption().getVariableValue("bos_listselectedrowcollection", "");
			if (StringUtils.isNotBlank(selectedRowCollection)) {
				// The option carries the list selection as JSON; only each row's entry primary key
				// is kept.
				ListSelectedRowCollection rows = SerializationUtils.fromJsonString(selectedRowCollection, ListSelectedRowCollection.class);
				for (ListSelectedRow row : rows) {
					Object epkv = row.getEntryPrimaryKeyValue();
					selectedIdSet.add(epkv);
				}
			}
		}
		// Source bill types counted as deductions; a selected row of one of these types turns on
		// the deduct-entry check.
		Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
		List<Object> invoiceIds = new ArrayList<>(8);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			invoiceIds.add(dataEntity.getDataEntity().getPkValue());
		}
		// All detail rows of the invoices, the unselected ones too.
		QFilter qFilter = new QFilter("id", "in", invoiceIds);
		DynamicObjectCollection allInvoices =  QueryServiceHelper.query("pur_invoice", "id,entryentity1.id entryId,entryentity1.entrypaybillno entrypaybillno, entryentity1.entrypaytype entrypaytype,"
						+ "entryentity1.srcbilltype1 srcbilltype1,entryentity1.entrystatus1 entrystatus1", new QFilter[] { qFilter });
		// Each invoice is checked on its own detail rows, and its errors go on it.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			List<String> paybillnos = new ArrayList<>(8);
			List<String> reimbursebillnos = new ArrayList<>(8);
			// Both flags are reset for each invoice, so one invoice's rows never affect another's
			// verdict.
			Boolean existDeductBill = false;
			Boolean canCancelDeductEntry = true;

			for (DynamicObject invoiceEntry : allInvoices) {
				if (invoiceEntry.getLong("id") != dataEntity.getDataEntity().getLong("id")) {
					continue;
				}
				Long entryId = invoiceEntry.getLong("entryId");
				String entrypaybillno = invoiceEntry.getString("entrypaybillno");
				// This is set whether or not the row has a pay bill number.
				if(selectedIdSet.contains(entryId)){
					String srcbilltype = invoiceEntry.getString("srcbilltype1");
					if(deductBills.contains(srcbilltype)){
						existDeductBill = true;
					}
				}
				if(StringUtils.isNotEmpty(entrypaybillno)){
					if(selectedIdSet.contains(entryId)){
						// Each selected row's pay bill is checked by its own pay type.
						("1".equals(invoiceEntry.getString("entrypaytype")) ? paybillnos : reimbursebillnos).add(entrypaybillno);
					}
					// Only unselected rows that carry a pay bill number are checked; one row with
					// a status other than E blocks the deduct cancel. For example, selected row A
					// of a deduct type plus unselected row B with pay bill P1 in status C gives
					// the third error.
					if(!selectedIdSet.contains(entryId)){
						String entrystatus=invoiceEntry.getString("entrystatus1");
						if(!"E".equals(entrystatus)){
							canCancelDeductEntry = false;
						}
					}

				}
			}
			if(!CollectionUtils.isEmpty(paybillnos)){
				QFilter qf = new QFilter("billno","in",paybillnos);
				// Only payable bills not yet written off count; if any listed bill number matches
				// one, the invoice is rejected.
				qf.and("hadwrittenoff", "=", false);
				boolean exists = QueryServiceHelper.exists("ap_finapbill",new QFilter[]{qf});
				if(exists){
					String errorMsg=ResManager.loadKDString("已关联财务应付单（未冲销），不允许作废。","PurInvoiceApFinalBillHasWriteenoffValidator_0",
							"scm-pur-opplugin",new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
			if(!CollectionUtils.isEmpty(reimbursebillnos)){
				QFilter qf = new QFilter("billno","in",reimbursebillnos);
				// Reimbursement bills in status D or H do not block; any other status does.
				qf.and("billstatus", "not in", new String[]{"D","H"});
				boolean exists = QueryServiceHelper.exists("er_publicreimbursebill",new QFilter[]{qf});
				if(exists){
					String errorMsg=ResManager.loadKDString("已关联对公报销单（未冲销），不允许作废。","PurInvoiceApFinalBillHasWriteenoffValidator_1",
							"scm-pur-opplugin",new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
			// The deduct-entry check applies to the cancelbizdeduct operation, and to any
			// operation once a selected deduct row is found. One invoice can collect all three
			// errors.
			if ("cancelbizdeduct".equals(operateKey) || existDeductBill) {
				if(!canCancelDeductEntry){
					String errorMsg = ResManager.loadKDString("已关联财务应付单的入库/收货明细未作废，不允许作废索赔明细。",
							"PurInvoiceApFinalBillHasWriteenoffValidator_2", "scm-pur-opplugin",
							new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
		}
	}
}
