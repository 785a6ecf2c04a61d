// Stand-in for the host's user options of a list control.
package kd.bos.list;

public class ListUserOption {
    private boolean mergeRow = true;

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
