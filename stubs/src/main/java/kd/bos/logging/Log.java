// Stand-in for the host's logger: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    /** A message with an exception or a detail text. */
    public void error(String message, Object detail) {
        error(message + ": " + detail);
    }
}
