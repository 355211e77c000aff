// Stand-in for the platform's permission service: role permissions held in the store as perm_roleperm rows
// (role, app, entity, permission item).
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.stub.Store;

public class PermissionServiceHelper {
    private static final String ROLE_PERM = "perm_roleperm";

    /** each {app id, entity number, permission item id}: every role with a permission on the app's entity gets the item too */
    public static PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appEntPermItems, StringBuilder info) {
        for (Object[] item : appEntPermItems) {
            QFilter filter = new QFilter("app", "=", item[0]).and("entity", "=", item[1]);
            Set<Long> roles = new LinkedHashSet<>();
            Set<Long> holders = new LinkedHashSet<>();
            for (DynamicObject perm : Store.get().select(ROLE_PERM, filter.toArray())) {
                roles.add(perm.getLong("role"));
                if (item[2].equals(perm.getString("permitem"))) {
                    holders.add(perm.getLong("role"));
                }
            }
            roles.removeAll(holders);
            for (Long role : roles) {
                DynamicObject perm = new DynamicObject(EntityMetadataCache.getDataEntityType(ROLE_PERM));
                perm.set("role", role);
                perm.set("app", item[0]);
                perm.set("entity", item[1]);
                perm.set("permitem", item[2]);
                Store.get().put(perm);
                info.append("角色").append(role).append("追加").append(item[1]).append("的权限项").append(item[2]).append('\n');
            }
        }
        return new PermResult(true);
    }
}
