package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 实体数据
 */
public class DynamicObjectUtil {

    /** 单据或分录行的简单属性：属性名 → 值，引用属性取其id，分录不含 */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
            if (property.isEntry()) {
                continue;
            }
            Object value = obj.get(property.getName());
            map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }
}
