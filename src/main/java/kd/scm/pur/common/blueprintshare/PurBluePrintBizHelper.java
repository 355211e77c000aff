/*
 * Renumbers blueprints inside each group after the platform has written them. setGroupSort
 * collects the groups of the passed blueprints and loads every stored blueprint in those groups.
 * It orders each group by sortKey and then by id, and assigns 1 to n to both sort and lastsort. It
 * saves only the blueprints whose numbers moved, then copies the final numbers back onto the
 * passed entities.
 */
package kd.scm.pur.common.blueprintshare;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 蓝图分组排序：蓝图在分组内按序号排列。
 * sort 为序号，lastsort 为上次排序后的序号，两者不同即为手动调整。
 */
public class PurBluePrintBizHelper {
    private static final String ENTITY = "pur_blueprint";

    /**
     * 分组排序：处理新增的+与手动调整的排序。
     * 新增的（无序号）排在本组最后；手动调整的保留其序号，本组其余蓝图围绕它重新编号。
     * 在平台写入单据后调用，故自行保存结果。
     */
    public static void setGroupSort(DynamicObject[] dataEntities) {
        Set<String> groups = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            groups.add(dataEntity.getString("group"));
        }
        DynamicObject[] blueprints = BusinessDataServiceHelper.load(ENTITY, "id,group,sort,lastsort",
                new QFilter[] {new QFilter("group", "in", groups)});
        Map<String, List<DynamicObject>> byGroup = new HashMap<>();
        for (DynamicObject blueprint : blueprints) {
            byGroup.computeIfAbsent(blueprint.getString("group"), k -> new ArrayList<>()).add(blueprint);
        }
        Map<Object, DynamicObject> sorted = new HashMap<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (List<DynamicObject> group : byGroup.values()) {
            // Ties are broken by id so the order is fixed. An example is several new unnumbered
            // blueprints, which all get the same maximum key.
            group.sort(Comparator.comparingDouble(PurBluePrintBizHelper::sortKey)
                    .thenComparingLong(blueprint -> blueprint.getLong("id")));
            for (int i = 0; i < group.size(); i++) {
                DynamicObject blueprint = group.get(i);
                // Writing lastsort together with sort marks the new order as settled, so a later
                // run treats a blueprint as hand-moved only when the two differ again.
                if (blueprint.getInt("sort") != i + 1 || blueprint.getInt("lastsort") != i + 1) {
                    blueprint.set("sort", i + 1);
                    blueprint.set("lastsort", i + 1);
                    changed.add(blueprint);
                }
                sorted.put(blueprint.getPkValue(), blueprint);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        for (DynamicObject dataEntity : dataEntities) {
            // The passed entities are looked up by primary key among the loaded rows, so they must
            // already be stored in their group.
            DynamicObject blueprint = sorted.get(dataEntity.getPkValue());
            dataEntity.set("sort", blueprint.getInt("sort"));
            dataEntity.set("lastsort", blueprint.getInt("lastsort"));
        }
    }

    /**
     * 排序位置：新增的无序号者在最后；手动前移（或新增时填了序号）的排在同号者之前，手动后移的排在同号者之后。
     */
    private static double sortKey(DynamicObject blueprint) {
        int sort = blueprint.getInt("sort");
        int lastSort = blueprint.getInt("lastsort");
        if (sort <= 0) {
            return Double.MAX_VALUE;
        }
        if (sort == lastSort) {
            return sort;
        }
        // In a settled group numbered 1, 2 and 3, setting the third to 1 gives the key 0.5, so it
        // goes ahead of the holder of 1 and the others become 2 and 3. Setting the first to 2
        // gives 2.5, so it goes after the holder of 2. A new blueprint with lastsort 0 also takes
        // sort minus 0.5.
        return lastSort == 0 || sort < lastSort ? sort - 0.5 : sort + 0.5;
    }
}
