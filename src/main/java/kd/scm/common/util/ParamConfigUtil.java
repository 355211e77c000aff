package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链参数（scm_param）
 */
public class ParamConfigUtil {

    /**
     * 布尔参数：当前组织的值，没有时取不分组织的值，都没有为false
     */
    public static Boolean getCacheBooleanParamConfig(String key) {
        long orgId = RequestContext.get().getOrgId();
        String value = null;
        for (DynamicObject param : QueryServiceHelper.query("scm_param", "org,value", new QFilter("name", "=", key).toArray())) {
            if (param.getLong("org") == orgId || (value == null && param.getLong("org") == 0L)) {
                value = param.getString("value");
            }
        }
        return Boolean.parseBoolean(value == null ? null : value.trim());
    }
}
