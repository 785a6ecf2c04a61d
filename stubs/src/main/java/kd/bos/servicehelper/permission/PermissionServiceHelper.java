// Stand-in for the host's permission service: a user has a permission item only when a standin_permission row grants it.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entity)).and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("standin_permission", grant.toArray());
    }
}
