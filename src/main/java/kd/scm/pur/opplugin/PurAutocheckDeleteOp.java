/*
 * After rule schemes are deleted, disables and then deletes the sch_schedule records whose ids are
 * stored in the schemes' sheduleplanid field. onPreparePropertys adds that field to the loaded
 * properties so that afterExecuteOperationTransaction can read it once the scheme deletion has
 * finished.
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
 * 删除规则方案时， 同时 删除 调度计划中的方案
 * 
 *
 */
public class PurAutocheckDeleteOp extends AbstractOperationServicePlugIn {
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
			// Schemes without a schedule id are skipped, and the set drops duplicate ids.
			if (StringUtils.isNotEmpty(scheduleId)) {
				sheduleplanids.add(scheduleId);

			}
		}
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("isStrict", "false");
		operateOption.setVariableValue("ishasright", "true");
		// The disable call and the delete call use the same id array and the same options, and the
		// disable runs first.
		OperationServiceHelper.executeOperate("disable", "sch_schedule", sheduleplanids.toArray(), operateOption);
		// 删除调度计划中的方案
		OperationServiceHelper.executeOperate("delete", "sch_schedule", sheduleplanids.toArray(), operateOption);

	}
}
