/*
 * Runs the automatic check for a scheme when the execute operation fires.
 * beforeExecuteOperationTransaction reads number from the first selected entity and fetches the
 * matching scheme map through PurAutocheckHelper.getScheme. It then passes the map's first value
 * and the current time to PurAutocheckHelper.process. An exception from process cancels the
 * operation with the exception's message, and the other overrides only call their super methods.
 */
package kd.scm.pur.opplugin;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pur.business.PurAutocheckHelper;

/**  
 * 执行自动对账
 * 
 *
 */
public class PurAutocheckExecuteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("id");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only the first selected entity is read, so one scheme is processed per call even when
		// several entities are selected.
		DynamicObject dynamicObject = dataEntities[0];
		String autochecknumber = dynamicObject.getString("number");
		// 获取执行方案
		Map<Object, DynamicObject> schemecols = PurAutocheckHelper.getScheme(autochecknumber);
		// A null or empty scheme map lets the operation continue without processing anything.
		if (schemecols == null || schemecols.size() == 0) {
			return;
		}
		Set<Map.Entry<Object, DynamicObject>> set = schemecols.entrySet();
		// The current time is the run date here, while the retry operation passes the log's
		// startdate instead.
		Date nowdate = new Date();
		try {
			PurAutocheckHelper.process(set.iterator().next().getValue(), nowdate);
		} catch (Exception error) {
			// Cancelling with the message shows the user why the check failed and stops the
			// operation.
			e.setCancel(true);
			e.setCancelMessage(error.getMessage());
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

	}
}
