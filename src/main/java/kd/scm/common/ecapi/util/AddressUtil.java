/*
 * Queries one mal_ecaddress row matching both the administrative division and the platform, and
 * returns its longnumber field, or null when no such row exists.
 */
package kd.scm.common.ecapi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商地址：行政区划与电商平台地址的映射（mal_ecaddress）
 */
public class AddressUtil {
    /** 行政区划在电商平台的地址编码，各级以“.”连接（如 1.72.2799）；没有映射时为 null */
    public static String getLongNumber(Long admindivisionId, String platform) {
        QFilter filter = new QFilter("admindivision", "=", admindivisionId).and("platform", "=", platform);
        DynamicObject address = QueryServiceHelper.queryOne("mal_ecaddress", "longnumber", filter.toArray());
        return address == null ? null : address.getString("longnumber");
    }
}
