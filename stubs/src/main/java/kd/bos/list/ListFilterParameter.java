// Stand-in for the host's filters of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The list's filter becomes this one alone. */
    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }
}
