package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴
 */
public class BizPartnerUtil {

    /** the id of the supplier's business partner, null when the supplier has none */
    public static Long getBizPartnerBySupplier(long supplierId) {
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter("id", "=", supplierId).toArray());
        long bizPartnerId = supplier == null ? 0L : supplier.getLong("bizpartner");
        return bizPartnerId == 0L ? null : bizPartnerId;
    }
}
