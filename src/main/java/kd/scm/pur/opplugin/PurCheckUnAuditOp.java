/*
 * Reverses the audit of check bills. Before the transaction it blanks each bill's confirmation
 * status and strips a localized "returned" marker from the bill number. After the transaction it
 * hands the bills to a data-exchange handler under the key "purcheckunaudit". Only the fields
 * listed in onPreparePropertys are loaded.
 */
package kd.scm.pur.opplugin;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

/**
 *@description 采购对账反审核操作插件
 */
public class PurCheckUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("cfmstatus");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.srcEntryId");
		e.getFieldKeys().add("materialentry.actchecktaxamount");
		e.getFieldKeys().add("materialentry.taxamount");
		e.getFieldKeys().add("materialentry.srcbilltype");
		e.getFieldKeys().add("materialentry.srcbillid");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		//清空确认状态
		DynamicObject[] Objs = e.getDataEntities();
		String billNo = "";
		for(DynamicObject obj:Objs){
			// The status is set to a single space, not to an empty string.
			obj.set("cfmstatus", " ");
			// 去掉单据编号的已打回标志。
			billNo = obj.getString("billno");
			String suffix = ResManager.loadKDString("已打回", "PurCheckUnAuditOp_0", "scm-pur-opplugin", new Object[0]);
			if (billNo.contains(suffix)) {
				// Pattern.quote keeps the localized text literal, and each optional parenthesis
				// around it is removed along with it. Every occurrence is stripped, so
				// "PC001(已打回)" becomes "PC001".
				billNo = billNo.replaceAll("\\(?" + Pattern.quote(suffix) + "\\)?", "");
			}
			obj.set("billno", billNo);
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		e.getDataEntities();
	}

	/**
	 * 数据交换处理
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] Objs = e.getDataEntities();
		ScDataHandleServiceHelper.executeHandle("purcheckunaudit", Objs);
	}
}
