// Replacement for the purchase module's PurOrderService: fills a new purchase order's defaults.
package standin.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PurOrderService {
    /** Orders without a status are saved drafts (A); without a date they are dated now. */
    public static List<DynamicObject> batchSetPODefValue(List<DynamicObject> orders) {
        for (DynamicObject order : orders) {
            if (order.get("billstatus") == null) {
                order.set("billstatus", "A");
            }
            if (order.get("biztime") == null) {
                order.set("biztime", new Date());
            }
        }
        return orders;
    }
}
