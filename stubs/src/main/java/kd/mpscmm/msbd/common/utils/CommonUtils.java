// Replacement for the supply-chain base module's common helpers.
package kd.mpscmm.msbd.common.utils;

public class CommonUtils {
    public static boolean isNull(Object value) {
        return value == null;
    }
}
