/*
 * Reopens closed delivery schedule entry rows. Before the transaction, it adds up for each source
 * entry the quantity its rows would reopen, asks PurOrderBillHelper whether those source entries
 * can take it, and drops rows whose source entry fails. The ids of the rows that are still valid
 * are stored as JSON in the operation option variable "deliveryScheduleSuccessRows".
 * endOperationTransaction reads that variable back to tell
 * PurDeliveryScheduleHelper.writeBackScheduleQty which rows to write back, so the
 * before-transaction step must run first in the same operation.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.pur.business.PurDeliveryScheduleHelper;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 * 交货计划反关闭单据分录行 操作服务插件
 */
public final class PurDeliveryScheduleRowUnCloseOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the fields read later: quantities, order and source entry links, entry and promise
     * status, and the related outbound quantities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        fieldKeys.add("poentryid");
        fieldKeys.add("pobillid");
        fieldKeys.add("srcentryid");
        fieldKeys.add("srcbillid");
        fieldKeys.add("entrystatus");
        fieldKeys.add("promisestatus");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
        fieldKeys.add("relateoutstockqty");
        fieldKeys.add("relateoutstockbasicqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
		// 校验源单是否可反关闭
		Map<Long, BigDecimal> srcVerifyMap = new LinkedHashMap<>(e.getValidExtDataEntities().size());
		// Rows with no source entry are never checked, but their ids stay in this list, so they
		// still reach the write-back.
		List<Long> entryIds = new ArrayList<>(8); // 处理的单据分录行ID
		for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
			DynamicObject row = extendedDataEntity.getDataEntity();
			Object entryPrimaryKeyValue = row.getPkValue();
			// Every valid row's id is recorded here, whether or not it has a source entry; rows
			// filtered out below are dropped from the ids again before they are handed on.
			entryIds.add((Long) entryPrimaryKeyValue); // 处理的单据分录行ID
			String srcentryid = row.getString("srcentryid");
			// 没有源单分录的行，无需校验
			if (srcentryid == null || srcentryid.isEmpty()) {
				continue;
			}
			// srcentryid is stored as a string and must hold a decimal long here and in the
			// removal loop below.
			Long srcEntryIdValue = Long.parseLong(srcentryid);
			BigDecimal qty = row.getBigDecimal("qty");
			String promisestatus = row.getString("promisestatus");
			// Any promise status other than A, B, C or D leaves the close quantity at zero, so
			// such a row adds nothing to its source entry's total.
			BigDecimal closeQty = BigDecimal.ZERO;
			if ("A".equals(promisestatus) || "C".equals(promisestatus)) {
				// A、C：关闭数量取qty
				closeQty = qty;
			} else if ("B".equals(promisestatus) || "D".equals(promisestatus)) {
				// B、D：关闭数量取promiseqty
				closeQty = row.getBigDecimal("promiseqty");
			}
			// 已出库数量
			BigDecimal relateoutstockqty = row.getBigDecimal("relateoutstockqty");
			if (relateoutstockqty == null) {
				relateoutstockqty = BigDecimal.ZERO;
			}
			// 关闭数量扣除已出库数量，不小于0，按源单分录汇总
			BigDecimal adjustQty = closeQty.subtract(relateoutstockqty).max(BigDecimal.ZERO);
			// Example: two rows share one source entry. The first has status B, promiseqty 10 and
			// relateoutstockqty 4, giving 6. The second has status A, qty 3 and nothing shipped,
			// giving 3. The map then holds 9 for that source entry.
			BigDecimal verifyQty = srcVerifyMap.get(srcEntryIdValue);
			if (verifyQty != null) {
				verifyQty = verifyQty.add(adjustQty);
				srcVerifyMap.put(srcEntryIdValue, verifyQty);
				continue;
			}
			srcVerifyMap.put(srcEntryIdValue, adjustQty);
		}
		
		// When no row has a source entry, the check is skipped and every valid row goes on.
		if(!srcVerifyMap.isEmpty()){
			Map<Long, Boolean> verifySrcQty = PurOrderBillHelper.verifySrcQtyCanUnClose(srcVerifyMap);
			// 移除勾稽失败的单据分录行
			if(!verifySrcQty.isEmpty()){
				Iterator<ExtendedDataEntity> dataEntityIterator = e.getValidExtDataEntities().iterator();
				while (dataEntityIterator.hasNext()){
					ExtendedDataEntity extendedDataEntity = dataEntityIterator.next();
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					String srcentryid = dataEntity.getString("srcentryid");
					// 没有源单分录的行，无需校验
					if (srcentryid == null || srcentryid.isEmpty()) {
						continue;
					}
					// The verdict is per summed source entry, so a false result removes every row
					// that shares that source entry, not just one of them.
					Boolean canUnClose = verifySrcQty.get(Long.parseLong(srcentryid));
					if(!canUnClose){
						dataEntityIterator.remove();
					}
				}
				
				// Cancels only when every row was removed; if some rows survive, the operation
				// goes ahead with those alone.
				if(e.getValidExtDataEntities().isEmpty()){
					e.setCancel(true);
					String errorMessage = ResManager.loadKDString("关联交货计划数量已超出数量，反关闭失败。",
							"PurDeliveryScheduleRowUnCloseOp_0", "scm-pur-opplugin", new Object[0]);
		            e.setCancelMessage(errorMessage);
				}
				
			}else{
				// An empty result from the check is treated as a failure of the whole batch.
				e.setCancel(true);
				String errorMessage = ResManager.loadKDString("关联交货计划数量已超出数量，反关闭失败。",
						"PurDeliveryScheduleRowUnCloseOp_0", "scm-pur-opplugin", new Object[0]);
	            e.setCancelMessage(errorMessage);
			}
		}
		
		// Keeps only the ids of rows still in the valid list, so the write-back skips rows dropped
		// by the check; each id is matched by scanning that list.
		entryIds.removeIf(id -> e.getValidExtDataEntities().stream().noneMatch(row -> id.equals(row.getDataEntity().getPkValue())));
		// Handing the ids over through the option lets endOperationTransaction know which rows
		// passed the check.
		getOption().setVariableValue("deliveryScheduleSuccessRows", SerializationUtils.toJsonString(entryIds));
    }

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 反写交货计划数量
		String deliveryScheduleSuccessRows = getOption().getVariableValue("deliveryScheduleSuccessRows");
		Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
		
		// If the variable is absent or empty, an empty id set is passed, and the helper gets all
		// data entities but no selected rows.
		if (!StringUtils.isEmpty(deliveryScheduleSuccessRows)) {
			List<Long> list = SerializationUtils.fromJsonStringToList(deliveryScheduleSuccessRows, Long.class);
			entryPrimaryKeyValues.addAll(list);
		}
		
		PurDeliveryScheduleHelper.writeBackScheduleQty(e.getDataEntities(), entryPrimaryKeyValues, Boolean.FALSE);
	}
}
