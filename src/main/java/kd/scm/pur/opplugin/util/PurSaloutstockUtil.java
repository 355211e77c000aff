/*
 * Writes quantities and tax amounts from downstream bills back onto the material entries of
 * purchase orders (pur_order). For quantities, reverseWrite calls dealParam, which maps each bill
 * row's poentryid to an order entry through a query. assembleParam then collects the order ids in
 * a set and sums an amount per order entry in a map, and writeBack loads those orders, adjusts the
 * entry fields and saves them. For tax amounts, reverseWriteAcceptTaxAmount finds source rows
 * through the BOTP tracker, collects the same kind of set and map, and hands them to
 * writeBackAcceptTaxAmount. In both paths the isClose flag subtracts the amounts, and otherwise
 * adds them.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;

/**
 * 将数量和金额回写至采购订单
 */
public class PurSaloutstockUtil {

	
	/**
	 * Key of the entry collection on pur_order. Both write-back loops read it.
	 */
	private static final String MATERIALENTRY = "materialentry";

	/**
	 * Every member is static, so instances are never needed.
	 */
	private PurSaloutstockUtil() {
	}

	/**
	 * 调用将短收数量回写至采购订单
	 * 
	 * @param srcIdSet     来源采购订单ID
	 * @param minvalueMap  采购订单明细ID与回写数量的映射
	 * @param isClose      是否关闭或终止关闭
	 */
	public static void writeBack(Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, boolean isClose) {
		// 查询源单集合明细ID
		DynamicObject[] purOrders = queryOrder(srcIdSet);

		// Each collected amount is applied to the matching order entry. For example, with
		// sumoutstockqty 100 and a collected value of 20, isClose gives 80 and otherwise gives
		// 120. The same step is applied to relateoutstockqty.
		for (DynamicObject purOrder : purOrders) {
			DynamicObjectCollection materialentry = purOrder.getDynamicObjectCollection(MATERIALENTRY);
			for (DynamicObject col : materialentry) {
				long entryid = col.getLong("id");
				// Entries without a collected amount keep their values, but their whole order is
				// still saved below.
				if (!minvalueMap.containsKey(entryid)) {
					continue;
				}
				BigDecimal shortHarvestValue = minvalueMap.get(entryid);
				BigDecimal sumoutstockqty = col.getBigDecimal("sumoutstockqty");
				BigDecimal relateoutstockqty = col.getBigDecimal("relateoutstockqty");
				if (isClose) {
					sumoutstockqty = sumoutstockqty.subtract(shortHarvestValue);
					relateoutstockqty = relateoutstockqty.subtract(shortHarvestValue);
				} else {
					sumoutstockqty = sumoutstockqty.add(shortHarvestValue);
					relateoutstockqty = relateoutstockqty.add(shortHarvestValue);
				}
				DynamicObject unitObj = col.getDynamicObject("unit");
				DynamicObject basicUnitObj = col.getDynamicObject("basicunit");
				DynamicObject materialObj = col.getDynamicObject("material");
				// The base-unit quantities are recomputed from the adjusted unit quantities
				// through the material's unit conversion, rather than being adjusted by the raw
				// amount. This keeps both pairs consistent.
				BigDecimal sumoutstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, sumoutstockqty, basicUnitObj);
				BigDecimal relateoutstockbaseqty = CommonUtil.getDesQtyConv(materialObj, unitObj, relateoutstockqty, basicUnitObj);
				col.set("sumoutstockqty", sumoutstockqty);
				col.set("relateoutstockqty", relateoutstockqty);
				col.set("sumoutstockbaseqty", sumoutstockbaseqty);
				col.set("relateoutstockbaseqty", relateoutstockbaseqty);
			}
		}
		// 更新采购订单的订单确认状态
		OrderUtil.updateOrderCfmStatus(purOrders);
		// The confirmation status is updated on the loaded orders before this save, so the save
		// writes the adjusted entries and whatever that update changed together.
		SRMStoreDataTraceHelper.saveStoreData(purOrders);
	}
	
	/**
	 * 查询采购单
	 * 
	 * @param srcIdSet 采购单ID集合
	 * @return 采购单
	 */
	public static DynamicObject[] queryOrder(Set<Long> srcIdSet) {
		// Loads full order objects rather than running a column query, because the callers change
		// the entries and then save the same objects.
		return BusinessDataServiceHelper.load(srcIdSet.toArray(),
				EntityMetadataCache.getDataEntityType("pur_order"));
	}

	/**
	 * 调用将已入库量回写至采购订单
	 * 
	 * @param dataEntities 来源单据
	 * @param isClose 是否关闭或终止关闭
	 */
	public static void reverseWrite(List<ExtendedDataEntity> dataEntities, boolean isClose) {
		// The set and map start empty and are filled by dealParam. An input in which no row
		// qualifies leaves both empty.
		HashSet<Long> srcIdSet = new HashSet<>();
		HashMap<Long,BigDecimal> minvalueMap = new HashMap<>();
		dealParam(dataEntities, srcIdSet, minvalueMap);
		writeBack(srcIdSet, minvalueMap, isClose);
	}

	/**
	 * 将已入库量回写至采购订单准备
	 * 
	 * @param dataEntities 来源单据
	 * @param srcIdSet 来源集合
	 * @param minvalueMap 采购订单明细ID与回写数量的映射
	 */
	public static void dealParam(List<ExtendedDataEntity> dataEntities, HashSet<Long> srcIdSet,
			HashMap<Long, BigDecimal> minvalueMap) {
		// 取明细上的采购订单明细编号，然后查询采购订单的ID
		List<String> poentryids = new ArrayList<>(8);
		// Every row's poentryid is collected, blank ones included. Blank values are filtered out
		// later in assembleParam.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject materialentry = dataEntity.getDataEntity();
			String poentryid = materialentry.getString("poentryid");
			poentryids.add(poentryid);
		}
		// 查询采购订单的物料明细
		QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryids);
		// Returns one row per matched order entry, holding the order id, the entry id and the
		// shared poentryid.
		DynamicObjectCollection poorders = QueryServiceHelper.query("pur_order",
				"id,materialentry.id entryId,materialentry.poentryid poentryid", new QFilter[] { qFilter });

		// poentryidmap,ordermap保存的是采购明细id的映射关系
		Map<String, Long> poentryidmap = new HashMap<>(8);
		Map<Long, Long> ordermap = new HashMap<>(8);

		// If two order entries carry the same poentryid, the later row wins in poentryidmap.
		// ordermap is keyed by entry id and keeps every entry.
		for (DynamicObject poorder : poorders) {
			ordermap.put(poorder.getLong("entryId"), poorder.getLong("id"));
			poentryidmap.put(poorder.getString("poentryid"), poorder.getLong("entryId"));
		}
		// 组装入参
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject materialentry = dataEntity.getDataEntity();
			// A null relationMap is passed, so no row-to-entry links are recorded on this path.
			PurSaloutstockUtil.assembleParam(srcIdSet, minvalueMap, materialentry, poentryidmap, ordermap, null);
		}
	}

	/**
	 * 根据相互关联字段取到采购订单的ID映射关系
	 *
	 * @param srcIdSet 来源采购订单ID
	 * @param minvalueMap 采购订单明细ID与回写数量的映射
	 * @param materialentry 物料明细
	 * @param poentryidmap 采购订单ID映射关系
	 * @param ordermap 采购订单ID映射关系
	 * @param relationMap 明细ID与采购订单明细ID的映射，可为空
	 */
	public static void assembleParam(Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap,
			DynamicObject materialentry, Map<String, Long> poentryidmap, Map<Long, Long> ordermap, HashMap<Long,Long> relationMap) {

		// Rows without a link to a purchase order entry contribute nothing.
		String poentryid = materialentry.getString("poentryid");
		if (StringUtils.isBlank(poentryid)) {
			return;
		}
		// Returns null when the poentryid matched no order entry in the query. That case, and a
		// zero id, are skipped.
		Long srcentryid = poentryidmap.get(poentryid);
		// 过滤为0和空的情况
		if (srcentryid == null || srcentryid == 0) {
			return;
		}
		// ordermap was filled from the same query rows as poentryidmap, so an entry id found there
		// also has its order id here.
		Long srcbillid = ordermap.get(srcentryid);
		BigDecimal qty = materialentry.getBigDecimal("qty");
		BigDecimal sumreceiptqty = materialentry.getBigDecimal("sumreceiptqty");
		// Missing receipt and in-stock sums count as zero. qty itself is used as read.
		sumreceiptqty = sumreceiptqty == null ? BigDecimal.ZERO : sumreceiptqty;
		BigDecimal suminstockqty = materialentry.getBigDecimal("suminstockqty");
		suminstockqty = suminstockqty == null ? BigDecimal.ZERO : suminstockqty;
		// Worked example: qty 10, sumreceiptqty 6 and suminstockqty 4 give an instock remainder of
		// 6 and a receipt remainder of 4.
		BigDecimal instockRemainder = qty.subtract(suminstockqty);
		BigDecimal receiptRemainder = qty.subtract(sumreceiptqty);
		// 当数量和已入库数量相等时，不用回写
		if ((BigDecimal.ZERO.compareTo(instockRemainder) == 0) && (BigDecimal.ZERO.compareTo(receiptRemainder) == 0)) {
			return;
		}
		srcIdSet.add(srcbillid);
		// Continuing the example, min(6, 4) = 4 is the amount written back for this row.
		BigDecimal minSubtract = instockRemainder.min(receiptRemainder);
		// Several bill rows can point at the same order entry, so their amounts are summed into
		// one value per entry.
		BigDecimal sumMinValue = minvalueMap.get(srcentryid);
		if (sumMinValue != null) {
			minvalueMap.put(srcentryid, sumMinValue.add(minSubtract));
		} else {
			minvalueMap.put(srcentryid, minSubtract);
		}
		if (relationMap != null) {
			// Records this row's id against the order entry it was matched to.
			relationMap.put(materialentry.getLong("id"), srcentryid);
		}
	}

	/**
	 * 调用将累计实付税金额(本位币)回写至采购订单
	 *
	 * @param dataEntities 来源单据
	 * @param isClose 是否关闭或终止关闭
	 */
	public static void reverseWriteAcceptTaxAmount(DynamicObject[] dataEntities, boolean isClose) {
		HashSet<Long> srcIdSet = new HashSet<>();
		HashMap<Long,BigDecimal> minvalueMap = new HashMap<>();
		for (DynamicObject dataEntity : dataEntities) {
			// The bill's primary key is cast to Long and used as the bill id for the tracker
			// lookup.
			Long billId = (Long) dataEntity.getPkValue();
			PurSaloutstockUtil.assembleParamByAcceptTaxAmount(billId, srcIdSet, minvalueMap, dataEntity, null);
		}
		// Only orders that received at least one non-zero unaccepted amount end up in the set that
		// is loaded and saved.
		PurSaloutstockUtil.writeBackAcceptTaxAmount(srcIdSet, minvalueMap, isClose);
	}

	/**
	 * 将累计实付税金额(本位币)回写至采购订单准备
	 *
	 * @param srcIdSet 来源采购订单ID
	 * @param minvalueMap 采购订单明细ID与回写金额的映射
	 * @param isClose 是否关闭或终止关闭
	 */
	private static void writeBackAcceptTaxAmount(Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, boolean isClose) {
		// 查询源单集合明细ID
		DynamicObject[] purOrders = queryOrder(srcIdSet);

		// Same add-or-subtract rule as writeBack, applied to the two accepted tax amount fields.
		// This path does no unit conversion and no status update before the save.
		for (DynamicObject purOrder : purOrders) {
			DynamicObjectCollection materialentry = purOrder.getDynamicObjectCollection(MATERIALENTRY);
			for (DynamicObject col : materialentry) {
				long entryid = col.getLong("id");
				if (!minvalueMap.containsKey(entryid)) {
					continue;
				}
				BigDecimal shortHarvestValue = minvalueMap.get(entryid);
				BigDecimal sumapaccepttaxamount = col.getBigDecimal("sumapaccepttaxamount");
				BigDecimal relateapaccepttaxamount = col.getBigDecimal("relateapaccepttaxamount");
				if (isClose) {
					sumapaccepttaxamount = sumapaccepttaxamount.subtract(shortHarvestValue);
					relateapaccepttaxamount = relateapaccepttaxamount.subtract(shortHarvestValue);
				} else {
					sumapaccepttaxamount = sumapaccepttaxamount.add(shortHarvestValue);
					relateapaccepttaxamount = relateapaccepttaxamount.add(shortHarvestValue);
				}
				col.set("sumapaccepttaxamount", sumapaccepttaxamount);
				col.set("relateapaccepttaxamount", relateapaccepttaxamount);
			}
		}

		SRMStoreDataTraceHelper.saveStoreData(purOrders);
	}

	/**
	 * 根据相互关联字段取到采购订单的ID映射关系
	 *
	 * @param billId 单据ID
	 * @param srcIdSet 来源采购订单ID
	 * @param minvalueMap 采购订单明细ID与回写金额的映射
	 * @param materialentry 单据
	 * @param relationMap 采购订单明细ID与单据ID的映射，可为空
	 */
	public static void assembleParamByAcceptTaxAmount(Long billId, Set<Long> srcIdSet, Map<Long, BigDecimal> minvalueMap, DynamicObject materialentry, HashMap<Long,Long> relationMap) {
		// The object's own id is passed to the tracker as the entry id.
		Long entryId = materialentry.getLong("id");

		Set<Long> billIds = new HashSet<>(1);
		billIds.add(billId);
		Set<Long> entryIds = new HashSet<>(1);
		entryIds.add(entryId);

		// 调用标准接口：根据目标单ID，查找源数据ID
		List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds("scp_accept_apply", "materialentry",
				billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());

		// Only the first traced source row is used. When nothing is traced, the call adds nothing.
		if (!bfRowList.isEmpty()) {
			BFRow bfRow = bfRowList.get(0);
			long srcbillid = bfRow.getSId().getBillId();
			long srcentryid = bfRow.getSId().getEntryId();
			
			BigDecimal taxamount = materialentry.getBigDecimal("taxamount");
			BigDecimal sumaccepttaxamount = materialentry.getBigDecimal("sumaccepttaxamount");
			// A missing accepted sum counts as zero. taxamount is used as read.
			sumaccepttaxamount = sumaccepttaxamount == null ? BigDecimal.ZERO : sumaccepttaxamount;
			// Worked example: taxamount 1000 with sumaccepttaxamount 300 leaves 700, and that 700
			// is added to the entry's running total.
			BigDecimal unacceptedTaxAmount = taxamount.subtract(sumaccepttaxamount);

			if (BigDecimal.ZERO.compareTo(unacceptedTaxAmount) == 0) {
				return;
			}
			srcIdSet.add(srcbillid);
			BigDecimal sumMinValue = minvalueMap.get(srcentryid);
			if (sumMinValue != null) {
				minvalueMap.put(srcentryid, sumMinValue.add(unacceptedTaxAmount));
			} else {
				minvalueMap.put(srcentryid, unacceptedTaxAmount);
			}

			if (relationMap != null) {
				// The direction is the reverse of assembleParam: order entry id points to this
				// object's id, so a later object tracing to the same entry overwrites the earlier
				// one.
				relationMap.put(srcentryid, materialentry.getLong("id"));
			}
		}
	}

}
