// Stand-in for the platform's org service, on the org data (bos_org: parent, iscompany, company).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    /** the org of the view the org maps to: the org or the nearest org above it (parent) that is a company; 0 where none is */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId) {
        DynamicObject org = Store.get().find("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        return org == null ? 0L : (Long) org.getPkValue();
    }

    /** the company the org belongs to (its company field): id, number and name; null where it has none */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        DynamicObject org = Store.get().find("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", company.getPkValue());
        map.put("number", company.getString("number"));
        map.put("name", company.getString("name"));
        return map;
    }
}
