// Stand-in for the platform's bill loading: whole bills (copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    /**
     * The fields argument is ignored here and in loadFromCache, so every property is filled,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.get().select(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return load(type.getName(), "", new QFilter("id", "in", ids).toArray());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> bills = Store.get().select(entity, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    /** reads the references of the data entities (and of their rows) from the store */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            DynamicObject obj = (DynamicObject) dataEntity;
            obj.getDynamicObjectType().getProperties().values().forEach(property -> {
                if (property.isReference()) {
                    obj.get(property.getName());
                } else if (property.isEntry()) {
                    loadRefence(obj.getDynamicObjectCollection(property.getName()).toArray(), property.getEntryType());
                }
            });
        }
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    /** the bills that pass the filters, by id */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        Store.get().select(entity, filters).forEach(bill -> bills.put(bill.getPkValue(), bill));
        return bills;
    }
}
