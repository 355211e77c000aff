/*
 * Runs when check bills write back to their sources. Before the sources are saved, it indexes them
 * by id and queries pur_check entries whose malstatdataid points at any of them. Sources still
 * referenced are dropped from the index. Each remaining source of type mal_statement_data is then
 * reset to unchecked: purcheckno is cleared and checkstatus is set to "A".
 */
package kd.scm.pur.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购对账反写的插件，未被采购对账单引用的商城对账数据取消对账。
 */

public class PurCheckWriteBackPlugin extends AbstractWriteBackPlugIn {

	private static final Log logger = LogFactory.getLog(PurCheckWriteBackPlugin.class);
	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
	}

	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		super.preparePropertys(e);
	}

	@Override
	public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
		super.beforeSaveSourceBill(e);
		DynamicObject[] srcDataEntities = e.getSrcDataEntities();
		// The capacity is four times the number of source bills, so the map does not resize while
		// it is filled.
		Map<Long,DynamicObject> srcBillIdMap = new HashMap<>(srcDataEntities.length << 2);
		for(DynamicObject srcDatatEntity:srcDataEntities){
			srcBillIdMap.put(srcDatatEntity.getLong("id"),srcDatatEntity);
		}
		String selectFields = "id,billno,materialentry.malstatdataid,materialentry.srcbilltype";
		// The "in" filter uses the source ids, so only entries that reference one of these sources
		// come back.
		QFilter filter = new QFilter("materialentry.malstatdataid", "in", srcBillIdMap.keySet());
		DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pur_check", selectFields, filter.toArray(), null);
		try {
			for (Row row:dataSet) {
				// An id referenced by any entry is removed; repeated references are harmless
				// because remove on a missing key does nothing.
				srcBillIdMap.remove(row.getLong("materialentry.malstatdataid"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		logger.info("反写商城对账数据id："+srcBillIdMap.keySet());
		// 未被采购对账单引用的商城对账数据取消对账
		for (DynamicObject srcDataEntity : srcBillIdMap.values()){
			// Only sources of this entity type are reset. Unreferenced sources of any other type
			// are saved unchanged.
			if(srcDataEntity.getDynamicObjectType().getName().equals("mal_statement_data")) {
				srcDataEntity.set("purcheckno", "");
				srcDataEntity.set("checkstatus", "A");
			}
		}
	}

}
