package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外部系统接口配置（scm_apiconfig）
 */
public class ApiConfigUtil {

    /** 是否有启用的EAS接口配置 */
    public static boolean hasEASConfig() {
        return QueryServiceHelper.exists("scm_apiconfig", new QFilter("number", "=", "eas").and("enable", "=", true).toArray());
    }

    /** 是否有启用的CQ ERP接口配置 */
    public static boolean hasCQScmConfig() {
        return QueryServiceHelper.exists("scm_apiconfig", new QFilter("number", "=", "cq").and("enable", "=", true).toArray());
    }
}
