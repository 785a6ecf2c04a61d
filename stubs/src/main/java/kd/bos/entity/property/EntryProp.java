// Stand-in for the host's entry property of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final int defaultRows;

    public EntryProp(String name) {
        this(name, 0);
    }

    public EntryProp(String name, int defaultRows) {
        this.name = name;
        this.defaultRows = defaultRows;
    }

    /** The rows a new bill's entry starts with. */
    public int getDefaultRows() {
        return defaultRows;
    }

    @Override
    public String getName() {
        return name;
    }
}
