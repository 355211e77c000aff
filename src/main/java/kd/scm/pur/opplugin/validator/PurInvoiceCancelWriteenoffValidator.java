/*
 * Blocks voiding an invoice when one of its detail rows points at a payable bill that is not
 * written off, or at a public reimbursement bill whose status is not D or H. Every detail row of
 * every invoice in the batch is treated as selected. Their ids are gathered from entryentity1, the
 * invoices are queried once by those ids, and each invoice's own rows that have a pay bill number
 * are split by pay type into two bill-number lists. Each non-empty list then gets one existence
 * query.
 */
package kd.scm.pur.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验发票关联的付款单据未冲销时不允许作废
 */
public class PurInvoiceCancelWriteenoffValidator extends AbstractValidator{
	private static Log	 log = LogFactory.getLog(PurInvoiceCancelWriteenoffValidator.class);

	@Override
	public void validate() {
		getOperateKey();
		log.info("@@@kd.scm.pur.opplugin.validator.PurInvoiceCancelWriteenoffValidator.validate");
		// Holds the id of every detail row of every invoice in the batch, not a user selection.
		ArrayList<Object> selectedIdSet = new ArrayList<>(8);
		for(ExtendedDataEntity extendedDataEntity:this.dataEntities){
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection dyoCol = bill.getDynamicObjectCollection("entryentity1");
			for (DynamicObject temp : dyoCol) {
				Long entryId = temp.getLong("id");
				selectedIdSet.add(entryId);
			}
		}
		// The query returns one row per matching detail entry, carrying its invoice id, pay bill
		// number and pay type.
		QFilter qFilter = new QFilter("entryentity1.id", "in", selectedIdSet);
		DynamicObjectCollection allInvoices =  QueryServiceHelper.query("pur_invoice", "id,entryentity1.id entryId,entryentity1.entrypaybillno entrypaybillno, entryentity1.entrypaytype entrypaytype", new QFilter[] { qFilter });
		// Each invoice is checked on its own detail rows, and its errors go on it.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			List<String> paybillnos = new ArrayList<>(8);
			List<String> reimbursebillnos = new ArrayList<>(8);

			for (DynamicObject invoiceEntry : allInvoices) {
				Long entryId = invoiceEntry.getLong("entryId");
				String entrypaybillno = invoiceEntry.getString("entrypaybillno");
				// A row is counted only when it has a pay bill number and belongs to the invoice
				// being checked, so errors land on the right invoice.
				if(StringUtils.isNotEmpty(entrypaybillno) && selectedIdSet.contains(entryId)
						&& invoiceEntry.getLong("id") == dataEntity.getDataEntity().getLong("id")){
					// Each row's pay bill is checked by its own pay type.
					("1".equals(invoiceEntry.getString("entrypaytype")) ? paybillnos : reimbursebillnos).add(entrypaybillno);
				}
			}
			if(!CollectionUtils.isEmpty(paybillnos)){
				QFilter qf = new QFilter("billno","in",paybillnos);
				// Payable bills count only while not written off.
				qf.and("hadwrittenoff", "=", false);
				boolean exists = QueryServiceHelper.exists("ap_finapbill",new QFilter[]{qf});
				if(exists){
					// Reuses the message keys of PurInvoiceApFinalBillHasWriteenoffValidator, so
					// both validators show the same text.
					String errorMsg=ResManager.loadKDString("已关联财务应付单（未冲销），不允许作废。","PurInvoiceApFinalBillHasWriteenoffValidator_0",
							"scm-pur-opplugin",new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
			if(!CollectionUtils.isEmpty(reimbursebillnos)){
				QFilter qf = new QFilter("billno","in",reimbursebillnos);
				// Reimbursement bills in status D or H do not block; an invoice can get both
				// errors.
				qf.and("billstatus", "not in", new String[]{"D","H"});
				boolean exists = QueryServiceHelper.exists("er_publicreimbursebill",new QFilter[]{qf});
				if(exists){
					String errorMsg=ResManager.loadKDString("已关联对公报销单（未冲销），不允许作废。","PurInvoiceApFinalBillHasWriteenoffValidator_1",
							"scm-pur-opplugin",new Object[0]);
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
		}
	}
}
