// Replacement for the purchase module's PurApplyService, answering from the store's pm_purapplybill rows.
package standin.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurApplyService {
    /** Whether each purchase application is being changed: changestatus "B" (变更中). */
    public static Map<Long, Boolean> getPurApplyChangeStatus(Set<Long> applyIds) {
        Map<Long, Boolean> changing = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query("pm_purapplybill", "id,changestatus",
                new QFilter("id", "in", applyIds).toArray(), null)) {
            changing.put(bill.getLong("id"), "B".equals(bill.getString("changestatus")));
        }
        return changing;
    }
}
