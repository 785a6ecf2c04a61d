// Stand-in for the host's user service: the current user comes from the request context, a user's main org from bos_user.mainorg.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = Store.row("bos_user", userId);
        return user == null || user.get("mainorg") == null ? null : user.getLong("mainorg");
    }
}
