/*
 * Fills in a bill's supplier contact from the approved business persons of the supplier's business
 * partner.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商联系人
 */
public class PurSupplierContacterUtils {

    /**
     * 联系人为空的单据带出供应商的联系人：供应商商务伙伴下第一个已审核（C）的业务员（scp_bizperson）
     */
    public static void setSupplierContacter(ExtendedDataEntity[] entities, String contacterKey, String contacterIdKey) {
        if (entities == null) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            long bizPartnerId = bill.getLong("supplier.bizpartner");
            // Bills that already have a contact, or whose supplier has no business partner (id 0),
            // are skipped.
            if (bill.get(contacterKey) != null || bizPartnerId == 0L) {
                continue;
            }
            QFilter filter = new QFilter("bizpartner", "=", bizPartnerId).and("status", "=", "C");
            DynamicObject person = QueryServiceHelper.queryOne("scp_bizperson", "id", filter.toArray());
            if (person != null) {
                // The found id is written to contacterIdKey; with no approved person the bill is
                // left unchanged.
                bill.set(contacterIdKey, person.getLong("id"));
            }
        }
    }
}
