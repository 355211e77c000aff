// Stand-in for the platform's data entity type: the fields of a bill or of one of its entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    public static final Set<String> SIMPLE_TYPES = Set.of("text", "int", "long", "decimal", "boolean", "date", "any");

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private LocaleString displayName;

    /** fields: name to a field type, or to a map of fields for an entry entity */
    @SuppressWarnings("unchecked")
    public DynamicObjectType(String name, Map<String, Object> fields) {
        this.name = name;
        properties.put("id", new DynamicProperty("id", "long", null));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object type = field.getValue();
            if (type instanceof Map) {
                DynamicObjectType entryType = new DynamicObjectType(field.getKey(), (Map<String, Object>) type);
                properties.put(field.getKey(), new DynamicProperty(field.getKey(), "entry", entryType));
            } else {
                properties.put(field.getKey(), new DynamicProperty(field.getKey(), (String) type, null));
            }
        }
    }

    /** the display name: an entry's is that of its bill */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    /** the property of a field; "<reference>_id" is the id of a reference field, read and set through it */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null && name.endsWith("_id")) {
            DynamicProperty reference = properties.get(name.substring(0, name.length() - 3));
            if (reference != null && reference.isReference()) {
                return new DynamicProperty(name, "long", null);
            }
        }
        return property;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}
