// Stand-in for the platform's write-back to source bills. A bill's metadata names its rules by source entity:
//   "writeback": { "<source>": { "link": "<entry>.<field holding the source bill's id>", "plugins": [...] } }
// Saving, submitting or deleting such a bill runs each rule's plugins on the source bills that its rows point at, before
// and after the operation (a row taken out still writes back to its source), then saves those source bills.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteBack {
    /** the source ids, by source entity, that the stored copies of the bills point at before a save or delete */
    public static Map<String, Set<Long>> before(MainEntityType type, String opType, DynamicObject[] bills) {
        Map<String, Set<Long>> ids = new LinkedHashMap<>();
        if ("save".equals(opType) || "submit".equals(opType) || "delete".equals(opType)) {
            rules(type).forEach((source, rule) -> {
                Set<Long> sourceIds = new LinkedHashSet<>();
                for (DynamicObject bill : bills) {
                    collect(Store.get().find(type.getName(), bill.getPkValue()), (String) rule.get("link"), sourceIds);
                }
                ids.put(source, sourceIds);
            });
        }
        return ids;
    }

    /** after the operation: runs each rule on the sources the bills pointed at before and point at now */
    @SuppressWarnings("unchecked")
    public static void after(MainEntityType type, String opType, DynamicObject[] bills, Map<String, Set<Long>> before) {
        before.forEach((source, sourceIds) -> {
            Map<String, Object> rule = rules(type).get(source);
            if (!"delete".equals(opType)) {
                for (DynamicObject bill : bills) {
                    collect(bill, (String) rule.get("link"), sourceIds);
                }
            }
            DynamicObject[] sources = sourceIds.stream().map(id -> Store.get().find(source, id)).filter(Objects::nonNull)
                    .toArray(DynamicObject[]::new);
            if (sources.length == 0) {
                return;
            }
            for (String name : (List<String>) rule.getOrDefault("plugins", List.of())) {
                AbstractWriteBackPlugIn plugin;
                try {
                    plugin = (AbstractWriteBackPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("无法创建插件" + name, e);
                }
                plugin.beforeReadSourceBill(new BeforeReadSourceBillEventArgs(source));
                plugin.preparePropertys(new PreparePropertysEventArgs());
                plugin.beforeSaveSourceBill(new BeforeSaveSourceBillEventArgs(sources));
            }
            SaveServiceHelper.save(sources);
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> rules(MainEntityType type) {
        return (Map<String, Map<String, Object>>) (Map<String, ?>) type.getSection("writeback");
    }

    /** the non-empty source ids that an entry field ("entry.field") of a bill holds */
    private static void collect(DynamicObject bill, String link, Set<Long> ids) {
        if (bill == null) {
            return;
        }
        String[] path = link.split("\\.");
        for (DynamicObject row : bill.getDynamicObjectCollection(path[0])) {
            long id = row.getLong(path[1]);
            if (id != 0L) {
                ids.add(id);
            }
        }
    }
}
