// Stand-in for the host's resource manager: returns the given text, formatted with its args.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? java.text.MessageFormat.format(text, args) : String.format(text, args);
    }
}
