package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城参数：从参数表（scm_param，按参数名）读取，未设置时为空
 */
public class MalOrderParamUtil {

    /** the value of a mall parameter, "" when it is not set */
    public static String getParamValue(String name) {
        DynamicObject param = QueryServiceHelper.queryOne("scm_param", "value", new QFilter("name", "=", name).toArray());
        return param == null ? "" : param.getString("value").trim();
    }

    /** 是否默认（标准）商城版本：参数 defaultmalversion 为 true */
    public static boolean getDefaultMalVersion() {
        return Boolean.parseBoolean(getParamValue("defaultmalversion"));
    }

    /** 业务流程参数 bizflow："1" 生成ERP订单的流程，"3" 不与京东、EAS交互的流程 */
    public static String getBizFlowParam() {
        return getParamValue("bizflow");
    }
}
