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

    /** A message whose "{}" marks take the arguments in turn. */
    public void info(String format, Object... args) {
        StringBuilder message = new StringBuilder(format);
        for (Object arg : args) {
            int mark = message.indexOf("{}");
            if (mark < 0) {
                break;
            }
            message.replace(mark, mark + 2, String.valueOf(arg));
        }
        info(message.toString());
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    /** A message with an exception or a detail text. */
    public void error(String message, Object detail) {
        error(message + ": " + detail);
    }
}
