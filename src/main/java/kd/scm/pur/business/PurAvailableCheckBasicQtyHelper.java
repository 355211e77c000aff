/*
 * Computes, for source entry ids grouped by bill type, how much basic quantity each row still has
 * open for invoicing. For each bill type it walks the entity metadata and tries every entry
 * collection. For each collection it loads the bills that contain the requested ids and computes
 * each matching row through qty, which treats fields the row type lacks as zero.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 源单行的可对账（可开票）基本数量
 */
public class PurAvailableCheckBasicQtyHelper {

    /**
     * 源单类型 → 源单分录ID 的各行：可用基本数量 = 基本数量（没有基本数量时取数量）- 已关联开票数量 relateinvqty。
     * 返回 源单分录ID → 可用基本数量；找不到的行不返回。
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> srcEntryIds, Map<String, String> customParams) {
        Map<String, BigDecimal> availableQty = new HashMap<>();
        for (Map.Entry<String, Collection<Long>> type : srcEntryIds.entrySet()) {
            // Every entry property is tried because the entry collection's name differs between
            // bill types. A bill is loaded once for each collection that holds a requested id.
            for (DynamicProperty entry : EntityMetadataCache.getDataEntityType(type.getKey()).getProperties().values()) {
                if (!entry.isEntry()) {
                    continue;
                }
                QFilter filter = new QFilter(entry.getName() + ".id", "in", type.getValue());
                for (DynamicObject bill : BusinessDataServiceHelper.load(type.getKey(), "id", filter.toArray())) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                        // The filter selects whole bills, so rows of those bills outside the
                        // requested ids are skipped here.
                        if (type.getValue().contains(row.getLong("id"))) {
                            // A nonzero basicqty takes precedence. Example: basicqty 20 and
                            // relateinvqty 5 give 15, while basicqty 0, qty 8 and relateinvqty 5
                            // give 3. The result is not floored and is keyed by the id as text.
                            availableQty.put(row.getString("id"), qty(row, "basicqty").signum() != 0
                                    ? qty(row, "basicqty").subtract(qty(row, "relateinvqty")) : qty(row, "qty").subtract(qty(row, "relateinvqty")));
                        }
                    }
                }
            }
        }
        return availableQty;
    }

    /**
     * A field absent from the row type counts as zero, so a type without relateinvqty yields the
     * full quantity.
     */
    private static BigDecimal qty(DynamicObject row, String field) {
        return row.containsProperty(field) ? row.getBigDecimal(field) : BigDecimal.ZERO;
    }
}
