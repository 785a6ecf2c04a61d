// Stand-in for the host's request for an org tree: the view and the filters of the orgs it shows.
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class OrgTreeParam {
    private String orgViewType;
    private final List<QFilter> customFilterList = new ArrayList<>();

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public List<QFilter> getCustomFilterList() {
        return customFilterList;
    }

    /** The stand-in always returns tree nodes. */
    public void setReturnTreeNodeOrMap(boolean treeNode) {
    }

    /** The stand-in's root is always the top org. */
    public void setBuildRootNodeInRange(boolean inRange) {
    }

    /** The stand-in lists every org under the root that passes the filters, whatever its parents. */
    public void setTreeBuildType(OrgTreeBuildType type) {
    }
}
