/*
 * Reruns an automatic check from a check log record. PurCheckAutoLogValidator is registered to
 * validate the retry. Before the transaction, the first selected log's autochecknumber selects a
 * scheme through PurAutocheckHelper.getScheme, and PurAutocheckHelper.process runs again with the
 * log's startdate. An exception cancels the operation with its message. At the end of the
 * transaction, the same first log gets successflag set to 1 and is saved through
 * SRMStoreDataTraceHelper.saveStoreData.
 */
package kd.scm.pur.opplugin;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.business.PurAutocheckHelper;
import kd.scm.pur.opplugin.validator.PurCheckAutoLogValidator;

/**
 * 自动对账日志重试
 * 
 *
 */
public class PurAutocheckLogRetryOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads all log fields. The code below reads autochecknumber and startdate and writes
		// successflag.
		e.getFieldKeys().add("username");
		e.getFieldKeys().add("opdate");
		e.getFieldKeys().add("opname");
		e.getFieldKeys().add("opdesc");
		e.getFieldKeys().add("autocheckid");
		e.getFieldKeys().add("autochecknumber");
		e.getFieldKeys().add("autocheckname");
		e.getFieldKeys().add("startdate");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("traceid");
		e.getFieldKeys().add("successflag");
		e.getFieldKeys().add("errorlog");
	}

	/**
	 * 添加校验器
	 * 
	 * @param e
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 重试状态校验
		e.addValidator(new PurCheckAutoLogValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObject dynamicObject = dataEntities[0];
		String autochecknumber = dynamicObject.getString("autochecknumber");
		// 获取执行方案
		Map<Object, DynamicObject> schemecols = PurAutocheckHelper.getScheme(autochecknumber);
		// When no scheme matches the number, the operation continues without running the check.
		if (schemecols == null || schemecols.size() == 0) {
			return;
		}
		Set<Map.Entry<Object, DynamicObject>> set = schemecols.entrySet();
		// Passing the logged startdate instead of the current time reruns the check with the same
		// start date the logged run had.
		Date startDate = dynamicObject.getDate("startdate");
		try {
			PurAutocheckHelper.process(set.iterator().next().getValue(), startDate);
		} catch (Exception error) {
			e.setCancel(true);
			e.setCancelMessage(error.getMessage());
		}

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 成功将日志信息改成已经重试过
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObject dynamicObject = dataEntities[0];
		// Only the first selected log is marked and saved, which matches the single log processed
		// before the transaction.
		dynamicObject.set("successflag", "1");
		SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] { dynamicObject });
	}
}
