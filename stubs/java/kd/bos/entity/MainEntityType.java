// Stand-in for the platform's main entity type, read from src/main/resources/metadata/<entity>.json:
// the fields, the display name, and what the entity binds to each operation and push.
package kd.bos.entity;

import java.util.Collections;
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
        getProperties().values().stream().filter(DynamicProperty::isEntry).forEach(entry -> entry.getEntryType().setDisplayName(getDisplayName()));
    }

    public LocaleString getDisplayName() {
        return new LocaleString((String) metadata.getOrDefault("displayName", getName()));
    }

    /** the store table of the entity's bills: its own, or that of the entity it shows the bills of (metadata "table") */
    public String getTable() {
        return (String) metadata.getOrDefault("table", getName());
    }

    /** the fields of the bill, by name */
    public Map<String, ?> getAllFields() {
        return getProperties();
    }

    /** what the metadata holds under key (operations, convert, …), empty where it holds nothing */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSection(String key) {
        return (Map<String, Object>) metadata.getOrDefault(key, Collections.emptyMap());
    }

    /** the entity key, as the platform's type prints itself */
    @Override
    public String toString() {
        return getName();
    }
}
