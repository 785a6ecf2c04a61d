// Stand-in for the host's ways of building an org tree.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    SKIP_HIDDEN_PARENT_ALL
}
