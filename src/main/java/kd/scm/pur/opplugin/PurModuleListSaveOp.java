/*
 * Before a save, this fills each module-list row's link to a purchase order. It gathers the order
 * numbers and manufacturing-order entry ids of the valid rows and queries the matching
 * purchase-order material entries. It then copies the matched entry's id, bill number and org onto
 * each row, keyed by the entry id. It also derives the business partner from the supplier when the
 * row has none. The later step reads only the fields loaded in onPreparePropertys.
 */
package kd.scm.pur.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

public final class PurModuleListSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads every field that beforeExecuteOperationTransaction reads or writes on the rows.
		e.getFieldKeys().add("pobillno");
		e.getFieldKeys().add("mftorderentryid");
		e.getFieldKeys().add("bizpartner");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("supplier");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		List<ExtendedDataEntity> extendedDataEntities = e.getValidExtDataEntities();
		
		// Sets drop duplicate values across rows; 8 is only the starting capacity.
		Set<String> mftorderentryids = new HashSet<>(8);
		Set<String> pobillnos = new HashSet<>(8);
		Set<String> blankPobillnoMftorderentryids = new HashSet<>(8);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String pobillno = dataEntity.getString("pobillno");
			String mftorderentryid = dataEntity.getString("mftorderentryid");
			mftorderentryids.add(mftorderentryid);
			pobillnos.add(pobillno);
			// Rows without an order number are collected apart, so the filter can match them on
			// entry id alone.
			if (StringUtils.isBlank(pobillno)) {
				blankPobillnoMftorderentryids.add(mftorderentryid);
			}
		}
		// Both filters use sets built from all valid rows, so an order number and an entry id from
		// different rows can still match together. A row with a blank order number matches on its
		// entry id alone. The lookups below key only on mftorderentryid.
		QFilter qf = new QFilter("materialentry.mftorderentryid", "in", mftorderentryids);
		qf.and(new QFilter("billno", "in", pobillnos).or("materialentry.mftorderentryid", "in", blankPobillnoMftorderentryids));
		// Returns one record per matching material entry, with the org, entry id and entry field
		// aliased to flat column names.
		DynamicObjectCollection dys = QueryServiceHelper.query("pur_order",
				"id,billno,org.id orgid,materialentry.id entryid,materialentry.seq seq,materialentry.mftorderentryid mftorderentryid",
				new QFilter[] { qf });
		Map<String, Long> mftorderentryidEntryids = new HashMap<>(8);
		Map<String, Long> orgEntryids = new HashMap<>(8);
		Map<String, String> billnosEntryids = new HashMap<>(8);
		// All three maps are keyed by mftorderentryid, so if several order entries share one id,
		// the record returned last wins in every map.
		for (DynamicObject dy : dys) {
			String mftorderentryid = dy.getString("mftorderentryid");
			Long entryid = dy.getLong("entryid");
			mftorderentryidEntryids.put(mftorderentryid, entryid);
			
			Long orgid = dy.getLong("orgid");
			orgEntryids.put(mftorderentryid, orgid);
			
			String billno = dy.getString("billno");
			billnosEntryids.put(mftorderentryid, billno);
			
		}
		
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String mftorderentryid = dataEntity.getString("mftorderentryid");
			Long entryid = mftorderentryidEntryids.get(mftorderentryid);
			// The row takes the matched order entry's id only when a match exists and its id is
			// nonzero; otherwise it keeps its own id.
			if(null != entryid && entryid != 0) {
				dataEntity.set("id", entryid);
			}
			String pobillno = dataEntity.getString("pobillno");
			// A blank order number is filled from the matched order; with no match the map returns
			// null and the field is set to null.
			if(StringUtils.isBlank(pobillno)) {
				String billno = billnosEntryids.get(mftorderentryid);
				dataEntity.set("pobillno", billno);
			}
			
			Long orgid = orgEntryids.get(mftorderentryid);
			Object org = dataEntity.get("org");
			// The org from the order is used only when the row has no org, so an org that is
			// already set is never replaced.
			if(org == null &&  null != orgid && orgid != 0) {
				
				dataEntity.set("org", orgid);
			}
			Object supplierObj = dataEntity.get("supplier");
            DynamicObject supplier = null;
            // The supplier may arrive as a loaded object or as a bare Long id, which is loaded
            // from the bd_supplier cache; any other type leaves supplier null and skips the
            // partner step.
            if (supplierObj instanceof DynamicObject) {
                supplier = (DynamicObject) supplierObj;
            } else if (supplierObj instanceof Long) {
                supplier = BusinessDataServiceHelper.loadSingleFromCache(supplierObj, "bd_supplier");
            }
            Object bizpartner = dataEntity.get("bizpartner");
            
            // 把供应商转换为业务伙伴。
            if (supplier != null && bizpartner == null) {
            	 Long bizPartnerBySupplier = BizPartnerUtil.getBizPartnerBySupplier(supplier.getLong("id"));
            	 dataEntity.set("bizpartner", bizPartnerBySupplier);
			}
            
		}
		
	}

	
}
