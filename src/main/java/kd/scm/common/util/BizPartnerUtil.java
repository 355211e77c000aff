/*
 * Reads business partner data: the partner linked to a supplier, and the enabled admin partner
 * users grouped by partner.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // A missing supplier and a zero partner field both become 0 and then null, so callers see
        // null in either case.
        long bizPartnerId = supplier == null ? 0L : supplier.getLong("bizpartner");
        return bizPartnerId == 0L ? null : bizPartnerId;
    }

    /** 每个商务伙伴已启用的管理员供应商用户（bos_bizpartneruser）的用户id */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        Map<Long, List<Long>> users = new HashMap<>();
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", true).and("enable", "=", true);
        for (DynamicObject user : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner,user", filter.toArray())) {
            // Users are grouped by partner id; a partner with no enabled admin user gets no key at
            // all, so callers must handle a missing entry.
            users.computeIfAbsent(user.getLong("bizpartner"), k -> new ArrayList<>()).add(user.getLong("user"));
        }
        return users;
    }
}
