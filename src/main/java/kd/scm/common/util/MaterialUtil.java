/*
 * Loads the inventory info rows of the given materials created by one organization and indexes
 * them by material id.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料
 */
public class MaterialUtil {

    /**
     * 物料在组织下的库存信息（bd_materialinventoryinfo），按物料id
     */
    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, long orgId, String selectFields) {
        QFilter filter = new QFilter("materialid", "in", materialIds).and("createorg", "=", orgId);
        Map<Object, DynamicObject> infos = new HashMap<>();
        for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", selectFields, filter.toArray())) {
            // selectFields must include materialid for the key. Keys are Long ids, and a later row
            // for the same material replaces the earlier one.
            infos.put(info.getLong("materialid"), info);
        }
        return infos;
    }
}
