// Stand-in for the host's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The selected bills' primary keys, each once. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        forEach(row -> keys.add(row.getPrimaryKeyValue()));
        return keys.toArray();
    }

    /** Each selected row's entry primary key, in order; null for a row of a whole bill. */
    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
}
