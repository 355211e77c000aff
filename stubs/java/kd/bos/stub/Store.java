// Stand-in for the platform's database: bills by entity and id, held in memory, read from and written
// back to the runner's JSON data file, with the data file's context (current user, org) and settings.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static Store current = new Store();

    private Map<String, LinkedHashMap<Long, DynamicObject>> bills = new LinkedHashMap<>();
    /** bills in the data file that have no id yet: what the user has typed in and not saved */
    private final Map<String, List<DynamicObject>> drafts = new LinkedHashMap<>();
    /** saved bills as the user changed them on the screen (the data file's "edit"), not saved again yet */
    private final Map<String, List<DynamicObject>> edits = new LinkedHashMap<>();
    private final Map<String, Object> context = new LinkedHashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private long nextId = 100000L;

    public static Store get() {
        return current;
    }

    /** a new empty store, made the current one */
    public static Store reset() {
        current = new Store();
        return current;
    }

    public Map<String, Object> context() {
        return context;
    }

    public Map<String, Object> settings() {
        return settings;
    }

    public synchronized long nextId() {
        return nextId++;
    }

    // ---- the data file

    @SuppressWarnings("unchecked")
    public static Store load(File file) throws IOException {
        Store store = reset();
        Map<String, Object> root = MAPPER.readValue(file, Map.class);
        store.context.putAll((Map<String, Object>) root.getOrDefault("context", Map.of()));
        store.settings.putAll((Map<String, Object>) root.getOrDefault("settings", Map.of()));
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) root.getOrDefault("data", Map.of());
        Map<String, List<Map<String, Object>>> edit = (Map<String, List<Map<String, Object>>>) root.getOrDefault("edit", Map.of());
        edit.forEach((entity, list) -> list.forEach(json -> store.edits.computeIfAbsent(entity, k -> new ArrayList<>())
                .add(fromJson(EntityMetadataCache.getDataEntityType(entity), json))));
        for (Map.Entry<String, List<Map<String, Object>>> entity : data.entrySet()) {
            for (Map<String, Object> json : entity.getValue()) {
                DynamicObject bill = fromJson(EntityMetadataCache.getDataEntityType(entity.getKey()), json);
                long id = (Long) bill.getPkValue();
                if (id == 0L) {
                    store.drafts.computeIfAbsent(entity.getKey(), k -> new ArrayList<>()).add(bill);
                } else {
                    store.table(entity.getKey()).put(id, bill);
                }
            }
        }
        store.nextId = Math.max(Math.max(store.nextId, Math.max(maxId(data), maxId(edit)) + 1), ((Number) root.getOrDefault("nextId", 0)).longValue());
        return store;
    }

    private static long maxId(Object json) {
        long max = 0L;
        if (json instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
                max = Math.max(max, "id".equals(entry.getKey()) && entry.getValue() instanceof Number ? ((Number) entry.getValue()).longValue() : maxId(entry.getValue()));
            }
        } else if (json instanceof List) {
            for (Object item : (List<?>) json) {
                max = Math.max(max, maxId(item));
            }
        }
        return max;
    }

    public void write(File file) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> table : bills.entrySet()) {
            List<Object> list = new ArrayList<>();
            table.getValue().values().forEach(bill -> list.add(toJson(bill)));
            data.put(table.getKey(), list);
        }
        drafts.forEach((entity, list) -> list.forEach(bill ->
                ((List<Object>) data.computeIfAbsent(entity, k -> new ArrayList<>())).add(toJson(bill))));
        Map<String, Object> edit = new LinkedHashMap<>();
        edits.forEach((entity, list) -> edit.put(entity, list.stream().map(Store::toJson).toList()));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("context", context);
        root.put("settings", settings);
        root.put("data", data);
        if (!edit.isEmpty()) {
            root.put("edit", edit);
        }
        root.put("nextId", nextId);
        MAPPER.writeValue(file, root);
    }

    public static String toJsonText(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** a bill as JSON: references as ids, entries as lists, dates as text */
    public static Map<String, Object> toJson(DynamicObject bill) {
        Map<String, Object> json = new LinkedHashMap<>();
        DynamicObject copy = bill.copy();
        for (DynamicProperty property : bill.getDynamicObjectType().getProperties().values()) {
            String name = property.getName();
            if (property.isEntry()) {
                List<Object> rows = new ArrayList<>();
                bill.getDynamicObjectCollection(name).forEach(row -> rows.add(toJson(row)));
                json.put(name, rows);
            } else if (property.isReference()) {
                Long id = copy.refId(name);
                json.put(name, id == 0L ? null : id);
            } else {
                Object value = bill.get(name);
                json.put(name, value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value);
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject bill = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            if (property != null && property.isEntry()) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(field.getKey());
                for (Map<String, Object> row : (List<Map<String, Object>>) field.getValue()) {
                    rows.add(fromJson(property.getEntryType(), row));
                }
            } else {
                Object value = field.getValue();
                bill.set(field.getKey(), value instanceof Double ? BigDecimal.valueOf((Double) value) : value);
            }
        }
        return bill;
    }

    // ---- bills

    /** the bills of an entity's table: its own, or the one its metadata names ("table") where it shows another's bills */
    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return bills.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), k -> new LinkedHashMap<>());
    }

    /** a copy of a stored bill as a bill of the entity (another entity of the same table sees the same fields) */
    private static DynamicObject as(String entity, DynamicObject bill) {
        return bill.getDynamicObjectType().getName().equals(entity) ? bill.copy() : fromJson(EntityMetadataCache.getDataEntityType(entity), toJson(bill));
    }

    /** a copy of the stored bill, or null */
    public DynamicObject find(String entity, Object id) {
        DynamicObject bill = id == null ? null : table(entity).get(Long.valueOf(id.toString()));
        return bill == null ? null : as(entity, bill);
    }

    /** the drafts of an entity and its edited saved bills, taken out of the data file's unsaved bills and its "edit" */
    public List<DynamicObject> takeDrafts(String entity) {
        List<DynamicObject> list = new ArrayList<>(drafts.getOrDefault(entity, List.of()));
        list.addAll(edits.getOrDefault(entity, List.of()));
        drafts.remove(entity);
        edits.remove(entity);
        return list;
    }

    /** stores a copy of the bill; a new bill and its new rows get their ids first */
    public void put(DynamicObject bill) {
        assignIds(bill);
        table(bill.getDynamicObjectType().getName()).put((Long) bill.getPkValue(), bill.copy());
    }

    /** gives a new bill and its new rows their ids, as the platform does before a save's transaction */
    public void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null || ((Long) obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            if (property.isEntry()) {
                obj.getDynamicObjectCollection(property.getName()).forEach(this::assignIds);
            }
        }
    }

    public boolean remove(String entity, Object id) {
        return table(entity).remove(Long.valueOf(id.toString())) != null;
    }

    /** a copy of every table, to roll back to when an operation fails */
    public Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new LinkedHashMap<>();
        bills.forEach((entity, table) -> {
            LinkedHashMap<Long, DynamicObject> tableCopy = new LinkedHashMap<>();
            table.forEach((id, bill) -> tableCopy.put(id, bill.copy()));
            copy.put(entity, tableCopy);
        });
        return copy;
    }

    public void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        bills = snapshot;
    }

    // ---- queries

    /** the stored bills (copies) with a row that passes every filter */
    public List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = entryInPlay(type, List.of(), filters);
        for (DynamicObject bill : table(entity).values()) {
            if (rowsOf(bill, entry).stream().anyMatch(row -> passes(bill, entry, row, filters))) {
                result.add(as(entity, bill));
            }
        }
        return result;
    }

    /** one flat row for each bill, or for each row of the entry that the fields or filters name */
    public List<Map<String, Object>> flatRows(String entity, List<String> fields, QFilter[] filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = entryInPlay(type, fields, filters);
        for (DynamicObject bill : table(entity).values()) {
            for (DynamicObject row : rowsOf(bill, entry)) {
                if (passes(bill, entry, row, filters)) {
                    Map<String, Object> flat = new LinkedHashMap<>();
                    fields.forEach(field -> flat.put(field, value(bill, entry, row, field)));
                    result.add(flat);
                }
            }
        }
        return result;
    }

    private static List<DynamicObject> rowsOf(DynamicObject bill, String entry) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entry != null) {
            rows.addAll(bill.getDynamicObjectCollection(entry));
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        return rows;
    }

    private static boolean passes(DynamicObject bill, String entry, DynamicObject row, QFilter[] filters) {
        Function<String, Object> values = field -> value(bill, entry, row, field);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(values)) {
                return false;
            }
        }
        return true;
    }

    /** the entry whose rows a query reads: the first one that a field or filter names */
    private static String entryInPlay(DynamicObjectType type, List<String> fields, QFilter[] filters) {
        List<String> names = new ArrayList<>(fields);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                names.addAll(filter.getProperties());
            }
        }
        for (String name : names) {
            String head = name.split("\\.")[0];
            DynamicProperty property = type.getProperty(head);
            if (property != null && property.isEntry()) {
                return head;
            }
            if (property == null) {
                for (DynamicProperty entry : type.getProperties().values()) {
                    if (entry.isEntry() && entry.getEntryType().getProperty(head) != null) {
                        return entry.getName();
                    }
                }
            }
        }
        return null;
    }

    /** a field of a bill or of its row in the entry in play; a reference reads as its id */
    public static Object value(DynamicObject bill, String entry, DynamicObject row, String field) {
        Object value;
        String head = field.split("\\.")[0];
        if (bill.getDynamicObjectType().getProperty(head) == null && !head.endsWith("_id") && entry != null) {
            value = row == null ? null : row.get(field);
        } else if (entry != null && field.startsWith(entry + ".")) {
            value = row == null ? null : row.get(field.substring(entry.length() + 1));
        } else {
            value = bill.get(field);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** for the runner: every stored bill as JSON, to tell what an operation changed */
    public Map<String, Map<Long, String>> dump() {
        Map<String, Map<Long, String>> dump = new HashMap<>();
        bills.forEach((entity, table) -> {
            Map<Long, String> texts = new LinkedHashMap<>();
            table.forEach((id, bill) -> texts.put(id, toJsonText(toJson(bill))));
            dump.put(entity, texts);
        });
        return dump;
    }
}
