/*
 * Groups list selections by bill. A bill selected by its header alone maps to an empty collection,
 * which callers such as PurOrderBillHelper.orderEntryIds read as "all entries". LinkedHashMap
 * keeps the selection order.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 采购单据通用处理
 */
public class PurBillHelper {

    /**
     * 选中行按单据归集分录：单据id → 选中的分录id；整单选中（没有分录id）的单据对应空集合
     */
    public static Map<Long, Collection<Long>> assembleBillOfEntry(List<ListSelectedRow> selectedRows) {
        Map<Long, Collection<Long>> billOfEntry = new LinkedHashMap<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            // The key is parsed from the primary key's text, so it must be numeric.
            Collection<Long> entryIds = billOfEntry.computeIfAbsent(Long.valueOf(selectedRow.getPrimaryKeyValue().toString()), k -> new ArrayList<>());
            Object entryId = selectedRow.getEntryPrimaryKeyValue();
            // A null or "0" entry key means a header-only selection and adds nothing. The list
            // keeps duplicates.
            if (entryId != null && !"0".equals(entryId.toString())) {
                entryIds.add(Long.valueOf(entryId.toString()));
            }
        }
        return billOfEntry;
    }
}
