/*
 * After rule schemes are disabled, disables the sch_schedule records referenced by their
 * sheduleplanid field. onPreparePropertys adds that field to the loaded properties so it can be
 * read after the transaction.
 */
package kd.scm.pur.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 禁用规则方案时， 同时禁用 调度计划中的方案
 * 
 *
 */
public class PurAutocheckDisableOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("exceplan");
		e.getFieldKeys().add("sheduleplanid");

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<String> sheduleplanids = new HashSet<>(8);
		for (DynamicObject dy : dataEntities) {
			String scheduleId = dy.getString("sheduleplanid");
			// Blank ids are skipped, and duplicates collapse in the set, so each schedule is sent
			// only once.
			if (StringUtils.isNotEmpty(scheduleId)) {
				sheduleplanids.add(scheduleId);

			}
		}
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("isStrict", "false");
		operateOption.setVariableValue("ishasright", "true");
		// The two option variables set above are passed with the ids to the sch_schedule disable
		// operation.
		OperationServiceHelper.executeOperate("disable", "sch_schedule", sheduleplanids.toArray(), operateOption);

	}
}
