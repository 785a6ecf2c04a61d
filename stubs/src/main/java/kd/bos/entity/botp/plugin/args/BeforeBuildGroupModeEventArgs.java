// Stand-in for the host's event before a conversion groups its rows: the header, entry and sub-entry group keys.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
    /** "@all": one target for every row; else comma-joined source paths; null: the rule's own grouping. */
    private String headGroupKey;
    /** Comma-joined target entry fields (or source paths) whose equal values merge entry rows; blank: no merge. */
    private String entryGroupKey;
    private String subEntryGroupKey;

    public String getHeadGroupKey() {
        return headGroupKey;
    }

    public void setHeadGroupKey(String headGroupKey) {
        this.headGroupKey = headGroupKey;
    }

    public String getEntryGroupKey() {
        return entryGroupKey;
    }

    public void setEntryGroupKey(String entryGroupKey) {
        this.entryGroupKey = entryGroupKey;
    }

    public void setSubEntryGroupKey(String subEntryGroupKey) {
        this.subEntryGroupKey = subEntryGroupKey;
    }
}
