// Stand-in for the host's permission service: a user has a permission item only when a standin_permission row grants it (in one org, or in all when the row names none).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entity)).and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("standin_permission", grant.toArray());
    }

    /** The orgs where the user holds the item on the entity: all of them when a grant names no org. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity,
            String permItem) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entity)).and(new QFilter("permitem", "=", permItem));
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : QueryServiceHelper.query("standin_permission", "org", grant.toArray())) {
            all |= row.getLong("org") == 0L;
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(all, orgs);
    }
}
