// Stand-in for the platform's ORM helpers: a deep copy of a data entity.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {
    /** a deep copy (references as ids); with clearPrimaryKeyValue, the copy and its rows have no ids yet */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = dataEntity.copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            if (property.isEntry()) {
                ((DynamicObjectCollection) obj.get(property.getName())).forEach(OrmUtils::clearIds);
            }
        }
    }
}
