// Stand-in for the host's event before imported entry rows are added: the rows by entry and a logger per entry.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class BeforeImportEntryEventArgs {
    private final Object source;
    private final Map<String, List<Object>> entryDataMap;

    public BeforeImportEntryEventArgs(Object source, Map<String, List<Object>> entryDataMap) {
        this.source = source;
        this.entryDataMap = entryDataMap;
    }

    /** The rows to import: entry key -> its ImportEntryData list. */
    public Object getSource() {
        return source;
    }

    /** Entry key -> [its ImportLogger]. */
    public Map<String, List<Object>> getEntryDataMap() {
        return entryDataMap;
    }
}
