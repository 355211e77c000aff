/*
 * Runs the submit operation for the direct-shipment outbound bill. onPreparePropertys lists the
 * header and material-entry fields to load, and onAddValidators registers four validators.
 * beforeExecuteOperationTransaction then handles only the bills that passed validation. For each
 * one it fills a missing bill number from the code rule, stamps the current user and time as
 * modifier, updates each entry's basic-unit quantity and fills in an empty bill date. Any field
 * read by this code or by the validators must be added in onPreparePropertys, or it is not loaded
 * on the bill.
 */
package kd.scm.pur.opplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.common.util.PurBillUtil;
import kd.scm.pur.opplugin.validator.PurDuedateValidator;
import kd.scm.pur.opplugin.validator.PurOrderCfmStatusValidator;
import kd.scm.pur.opplugin.validator.PurSalOutDeliDateValidator;
import kd.scm.pur.opplugin.validator.ShelfLifeDateValidator;

/** 
 * <p>采购直发出库单提交操作<br>
 */
public final class PurSalOutSubmitOp extends AbstractOperationServicePlugIn {
	/** 
	 * <p>准备必要的属性<br>
	 * @param e
	 */
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// The field-key list is changed in place, and the framework loads exactly the keys it
		// holds, so a field used later but left out here is missing from the bill.
		final List<String> filds = e.getFieldKeys();
		filds.add("supplier");
		filds.add("billno");
		filds.add("billdate");
		filds.add("delidate");
		filds.add("person");
		filds.add("businesstype");
		filds.add("pobillno");
		filds.add("org");
		filds.add("modifier");
		filds.add("modifytime");

		filds.add("materialentry.qty");
		filds.add("materialentry.pobillid");
		filds.add("materialentry.pobillno");
		filds.add("materialentry.poentryid");
		filds.add("materialentry.proddate");
		filds.add("materialentry.duedate");
		filds.add("materialentry.material");
		filds.add("materialentry.entrystatus");
		filds.add("materialentry.asstunit");
		filds.add("materialentry.basicqty");
		filds.add("materialentry.asstqty");
		filds.add("materialentry.basicunit");
		filds.add("materialentry.unit");
		filds.add("materialentry.seq");

		/** 添加自动同步的扩展分录字段 */
		final Map<String, String> autoExtEntryPro = PurSalOutStockHelper.assembleAutoExtEntryPro();
		// Only the map's keys, which are field keys, are added; its values are not used by this
		// operation.
		if (!autoExtEntryPro.isEmpty()) {
			filds.addAll(autoExtEntryPro.keySet());
		}
	}

	/** 
	 * <p>注册校验器<br>
	 * 
	 * @param e
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new PurOrderCfmStatusValidator());

		// 保质期有效性校验
		e.addValidator(new ShelfLifeDateValidator());

		e.addValidator(new PurDuedateValidator());

		e.addValidator(new PurSalOutDeliDateValidator());
	}

	/** 
	 * <p>在事务开始前执行的操作<br>
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		// Bills rejected by the validators are absent from this list, so they get no number, no
		// modifier stamp and no quantity update.
		final List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
		for (final ExtendedDataEntity dataEntity : dataEntitys) {
			final DynamicObject data = dataEntity.getDataEntity();

			// 编码
			final String billNo = data.getString("billno");
			// A number is generated only when billno is null, so a number already on the bill is
			// never replaced.
			if (billNo == null) {
				// The code rule is chosen by the bill's entity type name and the org id as a
				// string, so "org" has to be among the loaded fields, as it is above.
				data.set("billno", CodeRuleServiceHelper.getNumber(data.getDynamicObjectType().getName(), data, String.valueOf(data.getLong("org.id"))));
			}

			// 变更修改人，修改时间
			data.set("modifier", RequestContext.get().getCurrUserId());
			// The modify time comes from the platform time service, but the default bill date
			// below comes from the server's local clock, so the two can differ.
			data.set("modifytime", TimeServiceHelper.now());

			// 更新基本单位数量
			final DynamicObjectCollection materialDynamicCollection = data.getDynamicObjectCollection("materialentry");
			// Every entry of the bill is updated in place, one at a time, before the transaction
			// saves the bill.
			for (final DynamicObject entry : materialDynamicCollection) {
				PurBillUtil.updateEntryBasicQtyByLineIndex(entry);
			}

			// 单据日期为空时取当前日期
			if (data.get("billdate") == null) {
				// A date already on the bill is kept; only an empty one is set to the current
				// date.
				data.set("billdate", new Date());
			}
		}
	}
}
