/*
 * After the operation's transaction, fetches lot numbers for each bill from the
 * "LotCodeRuleService" business service. It writes each lot number into the lot1 field of the
 * matching material entry and then saves all the bills again in one call. onPreparePropertys loads
 * every field of the bill type, so the service gets the full bill.
 */
package kd.scm.pur.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurSaloutGenerateLotOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fields = e.getFieldKeys();
		fields.add("materialentry.materialinventory");
		fields.add("materialentry.lot1");
		fields.add("materialentry.seq");
		// This adds every field key of the bill type, which also includes the three fields added
		// just before it.
		e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		// These parameters tell the service which entry collection to use, which field takes the
		// lot and which field holds the material.
		Map<String, String> param = new HashMap<>();
		param.put("entryfield", "materialentry");
		param.put("lotmap", "lot1");
		param.put("material", "materialinventory");
		// 按分录行号生成批号并写入分录
		for (DynamicObject dataEntity : objs) {
			// The returned map goes from an entry's seq to its lot number, and it is cast without
			// a check.
			Map<Integer, String> seq2LotNumberMap = (Map<Integer, String>) DispatchServiceHelper
					.invokeBizService("bd",
							"sbd", "LotCodeRuleService", "getLotCode", new Object[] { dataEntity, param });
			DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");

			for (Map.Entry<Integer, String> entry : seq2LotNumberMap.entrySet()) {
				// Seq is 1-based and the collection is 0-based, so seq 3 maps to index 2; this
				// holds only when seq matches the entry's position in the collection.
				DynamicObject dynamicObject = materialentry.get(entry.getKey() - 1);
				dynamicObject.set("lot1", entry.getValue());
			}

		}
		// This save runs after the operation's own transaction has ended, and it is what stores
		// the lot numbers written above.
		SaveServiceHelper.save(objs);
	}
}
