/*
 * Refuses to reopen closed sales-out entries when reopening would push the linked purchase order
 * entry's outbound quantities past its ordered qty. validate reads the selected entry ids from the
 * bos_listselectedrowcollection option. dealParamForValid turns the selected entries into the maps
 * used for the check through PurSaloutstockUtil.assembleParam, and PurSaloutstockUtil.queryOrder
 * loads the orders in srcIdSet. getUnValidIds then marks the entries that would overflow. Errors
 * are attached at entry level, and only to entries that were both selected and marked.
 */
package kd.scm.pur.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.opplugin.util.PurSaloutstockUtil;

/**
 * 销售出库单是否能反关闭校验器
 */
public class PurSaloutstockRowcloseValidator extends AbstractValidator {
    private static final String MATERIALENTRY = "materialentry";

    private static Log log = LogFactory.getLog(PurSaloutstockRowcloseValidator.class);

    @Override
    public void validate() {
        log.info("@@@kd.scm.pur.opplugin.validator.PurSaloutstockRowcloseValidator.validate");

        //定义选中行的分录id集合
        String selectedRowCollection = getOption().getVariableValue("bos_listselectedrowcollection", "");
        // Entry primary keys of the list rows that were picked; both dealParamForValid and the
        // final error loop filter by this list.
        ArrayList<Object> selectedIdSet = new ArrayList<>();
        // With no selection in the option the list stays empty, no entry is assembled and no error
        // is raised.
        if (StringUtils.isNotBlank(selectedRowCollection)) {
            ListSelectedRowCollection rows = SerializationUtils.fromJsonString(selectedRowCollection, ListSelectedRowCollection.class);
            for (ListSelectedRow row : rows) {
                Object epkv = row.getEntryPrimaryKeyValue();
                selectedIdSet.add(epkv);
            }
        }
        //ExtendedDataEntity数组转换为list，便于操作
        List<ExtendedDataEntity> dataList = Arrays.stream(this.dataEntities).collect(Collectors.toList());

        HashSet<Long> srcIdSet = new HashSet<>();
        HashMap<Long, BigDecimal> minvalueMap = new HashMap<>();
        HashMap<Long, Long> relationMap = new HashMap<>();
        // Fills srcIdSet, minvalueMap and relationMap in place; the later steps read only these
        // three.
        dealParamForValid(dataList, srcIdSet, minvalueMap, relationMap, selectedIdSet);
        //查询关联的采购订单
        DynamicObject[] purOrders = PurSaloutstockUtil.queryOrder(srcIdSet);
        HashSet<Long> invalidIdSet = new HashSet<>();
        // relationMap is inverted so that each key, looked up by order entry id in getUnValidIds,
        // yields the whole list of entry ids to mark.
        HashMap<Long, List<Long>> reverseRelatonMap = reverseMap(relationMap);
        getUnValidIds(minvalueMap, reverseRelatonMap, purOrders, invalidIdSet);

        // Entry-level data entities let each error point at the offending row rather than the
        // whole bill.
        ExtendedDataEntity[] extendedDataEntities = getExtendedDataEntitySet().FindByEntityKey("materialentry");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            long salEntryId = entity.getLong("id");
            // invalidIdSet holds the sales-out entry ids whose order entry would overflow.
            if (invalidIdSet.contains(salEntryId) && selectedIdSet.contains(salEntryId)) {
                String errorMsg = ResManager.loadKDString("“{0}”第“{1}”行，发货数量将超出订单数量，不能反关闭。",
                        "PurSaloutstockRowcloseValidator_0", "scm-pur-opplugin",
                        new Object[] {entity.getDataEntityType().getDisplayName(), entity.get("seq").toString()});
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
         }
    }

    /**
     * Groups keys by value: {11=5, 12=5, 13=6} becomes {5=[11, 12], 6=[13]}, so keys sharing a
     * value are kept rather than overwritten.
     */
    private <K, V> HashMap<V, List<K>> reverseMap(Map<K, V> map) {
        HashMap<V, List<K>> result = new HashMap<>();
        map.forEach((key, value) -> {
            List<K> keys = result.getOrDefault(value, new ArrayList<>());
            keys.add(key);
            result.put(value, keys);
        });
        return result;
    }

    // 链接采购订单和销售出库单,看采购订单反关闭数量加上本次需要反关闭行的反关闭数量,是否会超出订单的订购数量
    private void getUnValidIds(HashMap<Long, BigDecimal> minvalueMap, HashMap<Long, List<Long>> relationMap, DynamicObject[] purOrders,
                                HashSet<Long> invalidIdSet) {
        for (DynamicObject purOrder : purOrders) {
            DynamicObjectCollection materialentry = purOrder.getDynamicObjectCollection(MATERIALENTRY);
            for (DynamicObject col : materialentry) {
                long entryid = col.getLong("id");
                // Only order entries that received a value from assembleParam are checked.
                if (!minvalueMap.containsKey(entryid)) {
                    continue;
                }
                BigDecimal shortHarvestValue = minvalueMap.get(entryid);
                BigDecimal sumoutstockqty = col.getBigDecimal("sumoutstockqty");
                BigDecimal relateoutstockqty = col.getBigDecimal("relateoutstockqty");
                // The same reopened amount is added to both totals, and either one exceeding qty
                // fails: qty 100, sumoutstockqty 90 and a value of 15 give 105, so the entry's
                // linked rows are marked.
                sumoutstockqty = sumoutstockqty.add(shortHarvestValue);
                relateoutstockqty = relateoutstockqty.add(shortHarvestValue);
                BigDecimal qty = col.getBigDecimal("qty");
                if (sumoutstockqty.compareTo(qty) > 0 || relateoutstockqty.compareTo(qty) > 0) {
                    // Every entry id listed under this order entry is marked, not just one.
                    invalidIdSet.addAll(relationMap.get(entryid));
                }
            }
        }
    }

    // 组装参数
    private void dealParamForValid(List<ExtendedDataEntity> dataEntities, HashSet<Long> srcIdSet, HashMap<Long, BigDecimal> minvalueMap,
                                    HashMap<Long, Long> relationMap, ArrayList<Object> selectedIds) {
        // 收集源单采购订单分录id
        List<String> poentryids = new ArrayList<>();
        // First pass takes the poentryid of every row, selected or not, so the order entries are
        // looked up in one query.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection materialentrys = entity.getDynamicObjectCollection(MATERIALENTRY);
            for (DynamicObject materialentry : materialentrys) {
                String poentryid = materialentry.getString("poentryid");
                poentryids.add(poentryid);
            }
        }

        // 构建查询条件
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poentryids);
        DynamicObjectCollection poorders = QueryServiceHelper.query("pur_order",
                "id,materialentry.id entryId,materialentry.poentryid poentryid", new QFilter[] {qFilter});
        // poentryidmap links a poentryid string to the order entry id and ordermap links that
        // entry id to its order id; both are passed to assembleParam.
        Map<String, Long> poentryidmap = new HashMap<String, Long>(8);
        Map<Long, Long> ordermap = new HashMap<Long, Long>(8);
        for (DynamicObject poorder : poorders) {
            ordermap.put(poorder.getLong("entryId"), poorder.getLong("id"));
            poentryidmap.put(poorder.getString("poentryid"), poorder.getLong("entryId"));
        }
        // 为选中的分录组装校验参数
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection materialentrys = entity.getDynamicObjectCollection(MATERIALENTRY);
            for (DynamicObject materialentry : materialentrys) {
                // Only rows in the selection are assembled, so unselected rows never reach the
                // quantity check.
                if (selectedIds.contains(materialentry.get("id"))) {
                    PurSaloutstockUtil.assembleParam(srcIdSet, minvalueMap, materialentry, poentryidmap, ordermap, relationMap);
                }
            }
        }
    }
}
