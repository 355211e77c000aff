package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 动态对象取值
 */
public class DynamicObjectUtil {

    /** 各单据分录上某字段的值（去重、去空），按出现顺序 */
    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String fieldKey) {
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
