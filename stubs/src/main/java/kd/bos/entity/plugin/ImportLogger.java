// Stand-in for the host's import log: messages by row and the failure count.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, String> messages = new LinkedHashMap<>();
    private int failed;
    private int total;

    public void log(Integer rowNum, String message) {
        messages.put(rowNum, message);
    }

    public void fail() {
        failed++;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Map<Integer, String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
