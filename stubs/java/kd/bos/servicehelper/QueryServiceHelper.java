// Stand-in for the platform's queries: flat rows named by the select list ("path alias"), from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<String, Object> fields = new LinkedHashMap<>();
        columns(selectFields).forEach(column -> fields.put(column[1], "any"));
        DynamicObjectType type = new DynamicObjectType(entity, fields);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows(entity, selectFields, filters, orderBy)) {
            DynamicObject flat = new DynamicObject(type);
            row.forEach(flat::set);
            result.add(flat);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object id) {
        return Store.get().find(entity, id) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        rows(entity, selectFields, filters, orderBy).forEach(row -> rows.add(new Row(row)));
        return new DataSet(rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : ((Comparable) a).compareTo(b);
    }

    /** each select item as {path, alias} */
    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[] {parts[0], parts[parts.length - 1]});
            }
        }
        return columns;
    }

    private static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> columns = columns(selectFields);
        List<String> paths = new ArrayList<>();
        columns.forEach(column -> paths.add(column[0]));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> flat : Store.get().flatRows(entity, paths, filters)) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(column -> row.put(column[1], flat.get(column[0])));
            result.add(row);
        }
        // Only the first field of orderBy is used, with an optional desc after it; the platform
        // takes a comma-separated list of fields, each with its own direction.
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<Map<String, Object>> comparator = (a, b) -> compare(a.get(order[0]), b.get(order[0]));
            result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return result;
    }
}
