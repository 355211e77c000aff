/*
 * Marks as default the pur_summaryconfig records whose plan is the given one and clears the flag
 * on the others. It loads every config with the same ecommerce flag, compares each plan id with
 * the argument, and collects only the records whose default flag actually changes, so unchanged
 * records are not saved again.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇总方案配置工具
 */
public class PurSummaryConfigUtils {
    private static final String ENTITY = "pur_summaryconfig";

    /**
     * 设置默认汇总方案：同类（是否电商引入）配置中，只有该方案为默认；方案为0时不处理。
     */
    public static void setDefaultSummaryPlan(Long summaryPlanId, Boolean ecommerce) {
        if (summaryPlanId == null || summaryPlanId == 0L) {
            return;
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load(ENTITY, "id,summaryplan,ecommerce,default",
                new QFilter[] {new QFilter("ecommerce", "=", Boolean.TRUE.equals(ecommerce))});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject config : configs) {
            // A config already marked default for another plan is switched off here, and one
            // already matching is left out of the save list.
            boolean isDefault = summaryPlanId.equals(config.get("summaryplan_id"));
            if (config.getBoolean("default") != isDefault) {
                config.set("default", isDefault);
                changed.add(config);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
