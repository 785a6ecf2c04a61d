// Stand-in for the host's business log: writes to standard error.
package kd.bos.logging;

public class BizLog {
    public static void log(String message) {
        System.err.println("BIZLOG " + message);
    }
}
