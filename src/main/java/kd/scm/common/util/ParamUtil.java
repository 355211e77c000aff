/*
 * Returns the raw value text of the scm_param row named key, or null when no such row exists.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数工具：从参数表（scm_param，按参数名）读取
 */
public class ParamUtil {
    /** 应用的系统控制参数值，未设置时为 null */
    public static String getSysCtrlParam(String appId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("scm_param", "value", new QFilter("name", "=", key).toArray());
        return param == null ? null : param.getString("value");
    }
}
