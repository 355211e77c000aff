// Stand-in for the platform's ORM: a data set as plain data entities, one a row, its columns as properties.
package kd.bos.orm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection plain = null;
        for (Row row : dataSet) {
            if (plain == null) {
                Map<String, Object> fields = new LinkedHashMap<>();
                // Unlike the platform's ORM, which types the properties from the data set's
                // columns, this stub types each one "any".
                row.getFields().forEach(field -> fields.put(field, "any"));
                plain = new DynamicObjectCollection(new DynamicObjectType("plain", fields), null);
            }
            DynamicObject obj = plain.addNew();
            row.getFields().forEach(field -> obj.set(field, row.get(field)));
        }
        return plain == null ? new DynamicObjectCollection(new DynamicObjectType("plain", Map.of()), null) : plain;
    }
}
