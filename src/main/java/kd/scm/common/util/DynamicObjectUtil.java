/*
 * Flattens an object's top-level properties into an ordered map, and collects the distinct
 * non-blank values of one entry field across bills in first-seen order.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 实体数据
 */
public class DynamicObjectUtil {

    /** 单据或分录行的简单属性：属性名 → 值，引用属性取其id，分录不含 */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            // Entry properties are skipped, so the map holds only plain values in the type's
            // property order.
            if (property.isEntry()) {
                continue;
            }
            Object value = obj.get(property.getName());
            // A referenced object is replaced by its primary key, e.g. a supplier becomes its id.
            map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    /** 各单据分录上某字段的值（去重、去空），按出现顺序 */
    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String fieldKey) {
        // The LinkedHashSet drops duplicates and keeps first-seen order: rows A, B, A give [A, B].
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String value = row.getString(fieldKey);
                if (StringUtils.isNotBlank(value)) {
                    values.add(value);
                }
            }
        }
        return new ArrayList<>(values);
    }
}
