// Stand-in for the platform's main entity type, read from src/main/resources/metadata/<entity>.json:
// the fields, the display name, and what the entity binds to each operation and push.
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Object> metadata;

    @SuppressWarnings("unchecked")
    public MainEntityType(Map<String, Object> metadata) {
        super((String) metadata.get("name"), (Map<String, Object>) metadata.get("fields"));
        this.metadata = metadata;
    }

    public LocaleString getDisplayName() {
        return new LocaleString((String) metadata.getOrDefault("displayName", getName()));
    }

    /** every field of the bill and of its entries, by name */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>(getProperties());
        getProperties().values().stream().filter(DynamicProperty::isEntry).forEach(entry -> fields.putAll(entry.getEntryType().getProperties()));
        return fields;
    }

    /** what the metadata holds under key (operations, convert, …), empty where it holds nothing */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSection(String key) {
        return (Map<String, Object>) metadata.getOrDefault(key, Collections.emptyMap());
    }
}
