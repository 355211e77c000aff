/*
 * When a summary-plan configuration is saved with its default flag set, the plan's id and its
 * e-commerce flag are passed to setDefaultSummaryPlan inside the save transaction. Bills without
 * the flag pass through unchanged.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.PurSummaryConfigUtils;

/** 
 * <p>汇总方案配置保存时设置默认汇总方案<br>
 */
public final class PurSummaryConfigSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		e.getFieldKeys().add("summaryplan");
		e.getFieldKeys().add("ecommerce"); // 是否电商引入汇总方案
		e.getFieldKeys().add("default"); // 是否默认方案
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		final DynamicObject[] dataEntities = e.getDataEntities();
		for (final DynamicObject dataEntity : dataEntities) {
			final Object summaryPlan = dataEntity.get("summaryplan");
			// getBoolean returns a primitive that is boxed here, so the later unboxing of these
			// values cannot hit a null.
			final Boolean ecommerce = dataEntity.getBoolean("ecommerce"); // 是否电商引入
			final Boolean defaultBol = dataEntity.getBoolean("default"); // 是否默认

			if (defaultBol) {
				// 采方汇总方案Id和默认字段处理
				Long summaryPlanId = 0L;
				// The plan can be held either as a raw Long id or as a loaded reference object, so
				// both forms are handled.
				if (summaryPlan instanceof Long) {
					summaryPlanId = (Long) summaryPlan;
				} else if (summaryPlan instanceof DynamicObject) {
					summaryPlanId = ((DynamicObject) summaryPlan).getLong("id");
				}
				PurSummaryConfigUtils.setDefaultSummaryPlan(summaryPlanId, ecommerce);
			}
		}
	}
}
