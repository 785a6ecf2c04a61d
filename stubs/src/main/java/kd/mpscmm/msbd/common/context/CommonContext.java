// Replacement for the supply-chain base module's shared context of a unit conversion: the field mapping, one per thread.
package kd.mpscmm.msbd.common.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonContext {
    private static final ThreadLocal<CommonContext> CURRENT = ThreadLocal.withInitial(CommonContext::new);

    /** Mapping key (MATERIAL, QTY, UNIT, BASEQTY, BASEUNIT, PRICE, …) → the target entry's field. */
    private final Map<String, String> properytMapping = new LinkedHashMap<>();

    /** The current thread's context. */
    public static CommonContext get() {
        return CURRENT.get();
    }

    public static void set(CommonContext context) {
        CURRENT.set(context);
    }

    public Map<String, String> getProperytMapping() {
        return properytMapping;
    }
}
