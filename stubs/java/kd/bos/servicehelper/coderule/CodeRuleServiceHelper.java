// Stand-in for the platform's code rules: numbers a bill from the plain rule of its entity in the store
// (bos_coderule: entity, prefix and the last number given), prefix followed by the next number; null where the
// entity has no rule.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "", new QFilter("entity", "=", entity).toArray());
        if (rule == null) {
            return null;
        }
        long number = rule.getLong("counter") + 1;
        rule.set("counter", number);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return rule.getString("prefix") + number;
    }
}
