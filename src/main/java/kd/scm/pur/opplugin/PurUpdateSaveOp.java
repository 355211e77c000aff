/*
 * Before the save transaction, when the operation option variable msbd_sync_target is "true",
 * every bill has its material entries recalculated. For each entry row, proChanged runs for qty,
 * taxprice, taxrate, discounttype and dctamount in that order, and calSum then recomputes the
 * totals. If the variable is absent or not "true", or there is no option, nothing is changed.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.caldynamic.CalDynamicImpl;
import kd.scm.common.util.caldynamic.ICalDynamic;

public class PurUpdateSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		OperateOption option = this.getOption();
		ICalDynamic impl = new CalDynamicImpl();
		for (DynamicObject dataEntity : e.getDataEntities()) { // every bill of the batch, not only the first
		// The variable defaults to "false" when it is absent, and the check is a case-sensitive
		// match against "true".
		if (option != null
				&& Boolean.TRUE.toString().equals(option.getVariableValue("msbd_sync_target", Boolean.FALSE.toString()))) {// 基础资料单据同步

			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("materialentry");
			int entrySize = entrys.size();
			for (int i = 0; i < entrySize; i++) {
				// Each row index gets five calls; with three entries, for example, rows 0, 1 and 2
				// each get all five in turn.
				impl.proChanged(dataEntity, "materialentry", "qty", i);
				impl.proChanged(dataEntity, "materialentry", "taxprice", i);
				impl.proChanged(dataEntity, "materialentry", "taxrate", i);
				impl.proChanged(dataEntity, "materialentry", "discounttype", i);
				impl.proChanged(dataEntity, "materialentry", "dctamount", i);
			}
			// Totals are computed once, after every row has been recalculated, so they reflect the
			// updated line values.
			impl.calSum(dataEntity, "materialentry");
		}
		}
	}

}
