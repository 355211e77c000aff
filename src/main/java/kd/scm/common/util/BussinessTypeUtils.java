/*
 * Checks business types by their number field, either on a loaded bd_biztype object or by querying
 * its id. Each check returns false for null input.
 */
package kd.scm.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型（bd_biztype，按编码）
 */
public class BussinessTypeUtils {

    /** 委外类业务类型的编码：116 委外（OM），117 委外组件（CP） */
    private static final Set<String> CP_OM_NUMBERS = Set.of("116", "117");

    /** 委外（OM）业务类型 */
    public static boolean checkOmBussinessType(DynamicObject businesstype) {
        return checkBussinessType(businesstype, "116");
    }

    public static boolean checkBussinessType(DynamicObject businesstype, String number) {
        return businesstype != null && number != null && number.equals(businesstype.getString("number"));
    }

    public static boolean checkIsCpOmBussinessType(DynamicObject businesstype) {
        // True for either 116 or 117, while checkOmBussinessType accepts only 116.
        return businesstype != null && CP_OM_NUMBERS.contains(businesstype.getString("number"));
    }

    /** 该id的业务类型（bd_biztype）是否为该编码 */
    public static boolean checkBizTypeId(Long bizTypeId, String number) {
        // The query filters on both id and number, so the result is true only when that id exists
        // and carries that number.
        return bizTypeId != null && QueryServiceHelper.exists("bd_biztype", new QFilter("id", "=", bizTypeId).and("number", "=", number).toArray());
    }
}
