/*
 * Records which source entry rows produced which target entry rows as pur_checkrelation records,
 * matching each target row's srcentryid against the source rows' primary keys.
 */
package kd.scm.common.util.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账关联关系（pur_checkrelation）
 */
public class CheckRelationUtil {

    /** 源单各分录行与由它生成的目标单分录行（目标行的 srcentryid）的关联，源分录记为文本的分录id */
    public static void createCheckRelation(List<DynamicObject> srcBills, List<DynamicObject> targetBills, String srcEntity) {
        Map<String, DynamicObject> srcBillByEntry = new HashMap<>();
        for (DynamicObject bill : srcBills) {
            // Keys are the text form of each source entry id; an id present in two source bills
            // maps to the later bill.
            bill.getDynamicObjectCollection("materialentry").forEach(row -> srcBillByEntry.put(String.valueOf(row.getPkValue()), bill));
        }
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject target : targetBills) {
            for (DynamicObject row : target.getDynamicObjectCollection("materialentry")) {
                DynamicObject srcBill = srcBillByEntry.get(row.getString("srcentryid"));
                // Target rows not derived from one of the given source entries get no relation.
                if (srcBill == null) {
                    continue;
                }
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("pur_checkrelation");
                relation.set("srcentity", srcEntity);
                relation.set("srcbillid", String.valueOf(srcBill.getPkValue()));
                relation.set("srcentryid", row.getString("srcentryid"));
                relation.set("tarentity", target.getDynamicObjectType().getName());
                relation.set("tarbillid", String.valueOf(target.getPkValue()));
                relation.set("tarentryid", String.valueOf(row.getPkValue()));
                // The quantity recorded is the target row's.
                relation.set("qty", row.getBigDecimal("qty"));
                relations.add(relation);
            }
        }
        // All relations are saved in one call, with an empty array when nothing matched.
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
