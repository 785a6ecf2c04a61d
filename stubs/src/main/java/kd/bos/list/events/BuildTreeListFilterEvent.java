// Stand-in for the host's event when a tree node is clicked: the filters the list loads under for that node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent {
    private final Object nodeId;
    private final List<QFilter> filters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object nodeId) {
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
