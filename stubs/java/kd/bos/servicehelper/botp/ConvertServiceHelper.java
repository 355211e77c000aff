// Stand-in for the platform's push: reads the rule from the source entity's metadata
// ("convert": { "<target>": { "plugins": [...], "fields": { source field: target field, or a list of them },
// "values": { target field: a fixed value } } }), runs the rule's
// convert plugins' events in the platform's order on the selected source rows, builds one target bill per source
// bill (a target row per source row), and with autoSave saves them through the target's save operation and
// records the links. A field is named "entry.field", or bare where the bill has no field of that name; "id" and
// "entry.id" are the source bill's and row's ids, "#entity" the source entity's key. Fields of a second source entry
// ("entry.field", an entry besides the first one named) give each target bill a row for each row of that entry. A source row that fails a plugin's filter is left out and
// reported with the plugin's description.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

public class ConvertServiceHelper {
    /** the source field that is the source entity's key (the source bill type) */
    private static final String SOURCE_ENTITY = "#entity";

    @SuppressWarnings("unchecked")
    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        ConvertOperationResult result = new ConvertOperationResult();
        Map<String, Object> rule = (Map<String, Object>) srcType.getSection("convert").get(target);
        if (rule == null) {
            result.setMessage("没有从" + srcType.getDisplayName() + "到" + tgtType.getDisplayName() + "的转换规则");
            return result;
        }
        OperateOptionPrivate option = new OperateOptionPrivate();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) rule.getOrDefault("plugins", List.of())) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) create(name);
            plugin.setContext(tgtType, option);
            plugins.add(plugin);
        }
        List<String[]> fields = new ArrayList<>();
        ((Map<String, Object>) rule.getOrDefault("fields", Map.of())).forEach((from, to) ->
                (to instanceof List ? (List<String>) to : List.of((String) to)).forEach(one -> fields.add(new String[] {from, one})));
        Map<String, Object> values = (Map<String, Object>) rule.getOrDefault("values", Map.of());
        String srcEntry = entryOf(srcType, fields.stream().map(field -> field[0]).toList());
        String tgtEntry = entryOf(tgtType, fields.stream().map(field -> field[1]).toList());
        List<String[]> second = fields.stream().filter(field -> {
            DynamicProperty head = srcType.getProperty(field[0].split("\\.")[0]);
            return head != null && head.isEntry() && !head.getName().equals(srcEntry);
        }).toList();
        fields.removeAll(second);

        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        // Only five plugin events fire here: beforeBuildRowCondition, afterBuildQueryParemeter,
        // beforeBuildGroupMode, afterGetSourceData and afterConvert. Others the platform raises,
        // such as afterCreateTarget and afterFieldMapping, are never called, so plugin code in
        // them does not run.
        plugins.forEach(plugin -> plugin.beforeBuildRowCondition(condition));
        List<String> srcFields = new ArrayList<>(List.of("id"));
        if (srcEntry != null) {
            srcFields.add(srcEntry + ".id");
        }
        fields.stream().map(field -> field[0]).filter(field -> !srcFields.contains(field)).forEach(srcFields::add);
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(srcFields);
        plugins.forEach(plugin -> plugin.afterBuildQueryParemeter(query));
        // Plugins may set the grouping here, but these args are never read again: target bills are
        // always grouped by source bill id, unlike the platform, which groups as the rule and
        // plugins say.
        BeforeBuildGroupModeEventArgs groupMode = new BeforeBuildGroupModeEventArgs();
        plugins.forEach(plugin -> plugin.beforeBuildGroupMode(groupMode));

        // the source rows: flat, one property a source field
        Map<String, Object> flatFields = new LinkedHashMap<>();
        srcFields.forEach(field -> flatFields.put(flatName(srcType, srcEntry, field), "any"));
        DynamicObjectType flatType = new DynamicObjectType(source, flatFields);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        srcFields.forEach(field -> fldProperties.put(field, flatType.getProperty(flatName(srcType, srcEntry, field))));
        // A custom filter expression only supplies this message. Rows are filtered by the custom
        // QFilters alone, whereas the platform also evaluates the expression against each source
        // row.
        String message = condition.getCustFilterDesc() != null ? condition.getCustFilterDesc()
                : condition.getCustFilterExpression() != null ? condition.getCustFilterExpression() : "不满足转换条件";
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> picked : picked(args.getSelectedRows()).entrySet()) {
            DynamicObject bill = Store.get().find(source, picked.getKey());
            SourceBillReport report = new SourceBillReport(picked.getKey(), bill == null ? "" : bill.getString("billno"));
            result.getBillReports().add(report);
            if (bill == null) {
                report.getLeftOutRows().put(picked.getKey(), "源单不存在");
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (srcEntry != null) {
                rows.addAll(bill.getDynamicObjectCollection(srcEntry));
            } else {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                if (row != null && !picked.getValue().isEmpty() && !picked.getValue().contains((Long) row.getPkValue())) {
                    continue;
                }
                if (!passes(bill, srcEntry, row, condition.getCustQFilters())) {
                    report.getLeftOutRows().put(row == null ? bill.getPkValue() : row.getPkValue(), message);
                    continue;
                }
                DynamicObject flat = new DynamicObject(flatType);
                srcFields.forEach(field -> flat.set(flatName(srcType, srcEntry, field), SOURCE_ENTITY.equals(field) ? source : Store.value(bill, srcEntry, row, field)));
                sourceRows.add(flat);
                report.setSuccess(true);
            }
        }
        plugins.forEach(plugin -> plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(sourceRows, fldProperties)));

        // one target bill per source bill
        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        sourceRows.forEach(row -> groups.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row));
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject bill = new DynamicObject(tgtType);
            bill.setLinkSource(new Object[] {source, group.get(0).get("id"), 0L});
            for (String[] field : fields) {
                if (tgtEntry == null || !tgtEntry.equals(place(tgtType, tgtEntry, field[1])[0])) {
                    bill.set(field[1], group.get(0).get(flatName(srcType, srcEntry, field[0])));
                }
            }
            values.forEach((field, value) -> {
                if (tgtEntry == null || !tgtEntry.equals(place(tgtType, tgtEntry, field)[0])) {
                    bill.set(field, value);
                }
            });
            if (tgtEntry != null) {
                DynamicObjectCollection tgtRows = bill.getDynamicObjectCollection(tgtEntry);
                for (DynamicObject flat : group) {
                    DynamicObject row = tgtRows.addNew();
                    if (row.containsProperty("seq")) {
                        row.set("seq", tgtRows.size());
                    }
                    row.setLinkSource(new Object[] {source, flat.get("id"), srcEntry == null ? 0L : flat.get(srcEntry + ".id")});
                    for (String[] field : fields) {
                        String[] place = place(tgtType, tgtEntry, field[1]);
                        if (tgtEntry.equals(place[0])) {
                            row.set(place[1], flat.get(flatName(srcType, srcEntry, field[0])));
                        }
                    }
                    values.forEach((field, value) -> {
                        String[] place = place(tgtType, tgtEntry, field);
                        if (tgtEntry.equals(place[0])) {
                            row.set(place[1], value);
                        }
                    });
                }
            }
            mapSecondEntries(tgtType, Store.get().find(source, group.get(0).get("id")), bill, second);
            targets.add(target, new ExtendedDataEntity(bill, result.getTargets().size(), 0));
            result.getTargets().add(bill);
        }
        AfterConvertEventArgs afterConvert = new AfterConvertEventArgs(targets);
        plugins.forEach(plugin -> plugin.afterConvert(afterConvert));

        List<String> failures = new ArrayList<>();
        result.getBillReports().stream().filter(report -> !report.getLeftOutRows().isEmpty())
                .forEach(report -> failures.add(report.getBillNo() + "：" + report.getFailMessage()));
        result.setMessage(String.join(System.lineSeparator(), failures));
        // Links are written only here, and only for targets that this autoSave saved; a target the
        // caller saves later gets no link, whereas the platform writes links when the target bill
        // is saved.
        if (args.isAutoSave() && !result.getTargets().isEmpty()) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", target, result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
            result.setSaveResult(saved);
            result.getTargets().stream().filter(bill -> saved.getSuccessPkIds().contains(bill.getPkValue()))
                    .forEach(bill -> recordLinks(bill, tgtEntry));
        }
        return result;
    }

    /** the rows of each second source entry into the target entry that its fields name, a target row a source row */
    private static void mapSecondEntries(DynamicObjectType tgtType, DynamicObject srcBill, DynamicObject bill, List<String[]> second) {
        Map<String, List<String[]>> byEntry = new LinkedHashMap<>();
        second.forEach(field -> byEntry.computeIfAbsent(field[0].split("\\.")[0], k -> new ArrayList<>()).add(field));
        byEntry.forEach((entry, entryFields) -> {
            for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> rows = new LinkedHashMap<>();
                for (String[] field : entryFields) {
                    String[] place = place(tgtType, null, field[1]);
                    rows.computeIfAbsent(place[0], k -> bill.getDynamicObjectCollection(k).addNew()).set(place[1], Store.value(srcBill, entry, srcRow, field[0]));
                }
            }
        });
    }

    /** the selected bills in order, each with its selected entry rows (none: all its rows) */
    private static Map<Long, Set<Long>> picked(List<ListSelectedRow> selectedRows) {
        Map<Long, Set<Long>> picked = new LinkedHashMap<>();
        for (ListSelectedRow selected : selectedRows) {
            Set<Long> entries = picked.computeIfAbsent(Long.valueOf(selected.getPrimaryKeyValue().toString()), k -> new LinkedHashSet<>());
            Object entryId = selected.getEntryPrimaryKeyValue();
            if (entryId != null && !"0".equals(entryId.toString())) {
                entries.add(Long.valueOf(entryId.toString()));
            }
        }
        return picked;
    }

    private static boolean passes(DynamicObject bill, String entry, DynamicObject row, List<QFilter> filters) {
        return filters.stream().allMatch(filter -> filter.test(field -> Store.value(bill, entry, row, field)));
    }

    /** the entry the fields name first, or null */
    private static String entryOf(DynamicObjectType type, Iterable<String> fields) {
        for (String field : fields) {
            String entry = place(type, null, field)[0];
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    /** {entry or null, field within it} of a field key */
    private static String[] place(DynamicObjectType type, String entry, String field) {
        String head = field.split("\\.")[0];
        DynamicProperty property = type.getProperty(head);
        if (property != null && property.isEntry()) {
            return new String[] {head, field.substring(head.length() + 1)};
        }
        if (property == null && !field.endsWith("_id")) {
            for (DynamicProperty candidate : type.getProperties().values()) {
                if (candidate.isEntry() && (entry == null || entry.equals(candidate.getName())) && candidate.getEntryType().getProperty(head) != null) {
                    return new String[] {candidate.getName(), field};
                }
            }
        }
        return new String[] {null, field};
    }

    /** the property of a source field on a flat source row: "qty" and "materialentry.qty" are one */
    private static String flatName(DynamicObjectType type, String entry, String field) {
        String[] place = place(type, entry, field);
        if (place[0] == null || "id".equals(place[1]) || type.getProperty(place[1].split("\\.")[0]) != null) {
            return place[0] == null ? field : place[0] + "." + place[1];
        }
        return place[1];
    }

    private static void recordLinks(DynamicObject bill, String entry) {
        List<Object[]> links = new ArrayList<>();
        if (entry != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (row.getLinkSource() != null) {
                    links.add(new Object[] {row.getLinkSource(), row.getPkValue()});
                }
            }
        }
        if (links.isEmpty() && bill.getLinkSource() != null) {
            links.add(new Object[] {bill.getLinkSource(), 0L});
        }
        for (Object[] link : links) {
            Object[] src = (Object[]) link[0];
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(BFTrackerServiceHelper.LINK));
            record.set("sentity", src[0]);
            record.set("sbillid", src[1]);
            record.set("sentryid", src[2]);
            record.set("tentity", bill.getDynamicObjectType().getName());
            record.set("tbillid", bill.getPkValue());
            record.set("tentryid", link[1]);
            Store.get().put(record);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建插件" + className, e);
        }
    }
}
