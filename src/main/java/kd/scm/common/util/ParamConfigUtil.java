package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链参数配置（scm_param 中不分组织的参数）
 */
public class ParamConfigUtil {

    /** 参数值为 true 时为真，没有该参数时为假 */
    public static Boolean getBooleanParamConfig(String name) {
        DynamicObject param = QueryServiceHelper.queryOne("scm_param", "value",
                new QFilter("name", "=", name).and("org", "is null", null).toArray());
        return param != null && Boolean.parseBoolean(param.getString("value").trim());
    }

    /** 同 getBooleanParamConfig（参数在存储中，无需另行缓存） */
    public static Boolean getCacheBooleanParamConfig(String name) {
        return getBooleanParamConfig(name);
    }
}
