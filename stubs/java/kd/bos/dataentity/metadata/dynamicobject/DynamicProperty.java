// Stand-in for the platform's property of a data entity type: a field of an entity, typed from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;
    /** text, int, long, decimal, boolean, date, an entity key (a reference) or entry */
    private final String type;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String type, DynamicObjectType entryType) {
        this.name = name;
        this.type = type;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isEntry() {
        return entryType != null;
    }

    public boolean isReference() {
        return entryType == null && !DynamicObjectType.SIMPLE_TYPES.contains(type);
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
