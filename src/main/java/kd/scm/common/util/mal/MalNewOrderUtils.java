/*
 * Checks whether a business type is the goods (mall) type. It queries bd_biztype for the record's
 * number and compares it with GOODS_BIZTYPE_NUMBER. The object overload returns false for null and
 * otherwise hands the primary key to the id overload.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单
 */
public class MalNewOrderUtils {

    /** 商品类（商城）业务类型的编码 */
    public static final String GOODS_BIZTYPE_NUMBER = "130";

    public static boolean checkIsGoodsBizTypeId(long businessTypeId) {
        // An id with no bd_biztype record gives null here, which the next line turns into false.
        DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "number", new QFilter("id", "=", businessTypeId).toArray());
        return bizType != null && GOODS_BIZTYPE_NUMBER.equals(bizType.getString("number"));
    }

    /** 业务类型是否商品类（商城）；没有业务类型时否 */
    public static boolean checkIsGoodsBizType(DynamicObject businessType) {
        return businessType != null && checkIsGoodsBizTypeId((Long) businessType.getPkValue());
    }
}
