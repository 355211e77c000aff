// Stand-in for the platform's data entity: values held by property name, typed by its DynamicObjectType.
// A reference holds the id until it is read, then the referenced object as the store has it.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    /** for a bill or row that a push built: {source entity, source bill id, source entry id}, the platform's link */
    private Object[] linkSource;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            values.put(property.getName(), defaultValue(property));
        }
    }

    private Object defaultValue(DynamicProperty property) {
        if (property.isEntry()) {
            return new DynamicObjectCollection(property.getEntryType(), this);
        }
        switch (property.getType()) {
            case "text": return "";
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object[] getLinkSource() {
        return linkSource;
    }

    public void setLinkSource(Object[] linkSource) {
        this.linkSource = linkSource;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
            if (reference != null && reference.isReference()) {
                return refId(reference.getName());
            }
        }
        if (property == null) {
            throw new IllegalArgumentException("实体" + type.getName() + "没有属性" + name);
        }
        Object value = values.get(name);
        if (property.isReference() && value != null && !(value instanceof DynamicObject)) {
            value = resolve(property.getType(), value);
            values.put(name, value);
        }
        return value;
    }

    private static DynamicObject resolve(String entity, Object id) {
        Long pk = id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
        if (pk == 0L) {
            return null;
        }
        DynamicObject found = Store.get().find(entity, pk);
        if (found == null) {
            found = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            found.values.put("id", pk);
        }
        return found;
    }

    /** the id a reference holds, without loading it; 0 where it is empty */
    public Long refId(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException("实体" + type.getName() + "没有属性" + name);
        }
        values.put(property.getName(), convert(property, value));
    }

    private Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return property.isEntry() ? defaultValue(property) : null;
        }
        if (property.isEntry()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getEntryType(), this);
            rows.addAll((DynamicObjectCollection) value);
            return rows;
        }
        if (property.isReference()) {
            return value instanceof DynamicObject ? value : Long.valueOf(value.toString());
        }
        switch (property.getType()) {
            case "text": return value instanceof LocaleString ? value.toString() : String.valueOf(value);
            case "int": return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "decimal": return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean": return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
            case "date": return toDate(value);
            default: return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确：" + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null ? null : toDate(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** a deep copy; references are kept as ids so that they are read again from the store */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.linkSource = linkSource;
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = values.get(property.getName());
            if (property.isEntry()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else if (property.isReference()) {
                copy.values.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            } else {
                copy.values.put(property.getName(), value);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
