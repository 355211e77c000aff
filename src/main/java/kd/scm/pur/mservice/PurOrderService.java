/*
 * Tells, for the order entries behind the selected list rows, whether any delivery schedule entry
 * points at them. The entry ids come from the purchase bill helpers, and pur_deliveryschedule is
 * queried once for all of them.
 */
package kd.scm.pur.mservice;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.business.PurBillHelper;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 * 采购微服务 IPurOrderService
 */
public class PurOrderService {

    /**
     * 选中的订单分录是否已创建交货计划：分录id → true 已有交货计划分录（不允许通过订单直接发货）
     */
    public Map<Long, Boolean> verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        List<Long> entryIds = PurOrderBillHelper.orderEntryIds(PurBillHelper.assembleBillOfEntry(selectedRows));
        Set<String> scheduled = new HashSet<>();
        // The in-list is built from the ids' string forms and the query results are kept as
        // strings, so both sides of the contains check compare text.
        QFilter filter = new QFilter("materialentry.poentryid", "in", entryIds.stream().map(String::valueOf).toArray());
        for (DynamicObject row : QueryServiceHelper.query("pur_deliveryschedule", "materialentry.poentryid poentryid", filter.toArray())) {
            scheduled.add(row.getString("poentryid"));
        }
        Map<Long, Boolean> result = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which the helper returned the entry ids. An entry
        // with no schedule maps to false.
        entryIds.forEach(entryId -> result.put(entryId, scheduled.contains(String.valueOf(entryId))));
        return result;
    }
}
