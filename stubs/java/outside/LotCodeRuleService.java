// Stand-in for the base-data cloud's lot-code rule service (bd/sbd LotCodeRuleService): numbers the lots of a
// bill's rows whose material inventory info (the field named by "material") is lot-managed, from the lot-code
// rule in the store (bd_lotcoderule: prefix and the last number given); answers entry seq → lot number.
package outside;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotCodeRuleService {
    public Map<Integer, String> getLotCode(DynamicObject bill, Map<String, String> param) {
        Map<Integer, String> lots = new LinkedHashMap<>();
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bd_lotcoderule", "", null);
        if (rule != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection(param.get("entryfield"))) {
                DynamicObject inventory = row.getDynamicObject(param.get("material"));
                if (inventory != null && inventory.getBoolean("enablelot")) {
                    rule.set("counter", rule.getLong("counter") + 1);
                    lots.put(row.getInt("seq"), rule.getString("prefix") + rule.getLong("counter"));
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {rule});
        }
        OutsideCalls.record("sbd", "getLotCode", bill.getString("billno"), lots);
        return lots;
    }
}
