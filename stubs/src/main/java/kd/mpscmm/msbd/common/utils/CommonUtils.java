// Replacement for the supply-chain base module's common helpers.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    public static boolean isNull(Object value) {
        return value == null;
    }

    /** Whether a change really changed the value: basedata rows compare by id, decimals by value. */
    public static boolean isRealChanged(ChangeData change) {
        Object old = change.getOldValue();
        Object now = change.getNewValue();
        if (old == null || now == null) {
            return old != now;
        }
        if (old instanceof DynamicObject && now instanceof DynamicObject) {
            return !Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue());
        }
        if (old instanceof BigDecimal && now instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) now) != 0;
        }
        return !old.equals(now);
    }
}
