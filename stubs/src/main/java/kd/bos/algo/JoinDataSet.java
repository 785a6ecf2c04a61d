// Stand-in for the host's join of two data sets: conditions, the fields kept from each side, then the joined set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> conditions = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Every pair of rows that meets all conditions, left rows in order. */
    public DataSet finish() {
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        List<Object[]> rows = DataSet.newRows();
        for (Object[] l : left.rows) {
            for (Object[] r : right.rows) {
                if (conditions.stream().allMatch(c -> DataSet.same(left.value(l, c[0]), right.value(r, c[1])))) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < leftFields.length; i++) {
                        row[i] = left.value(l, leftFields[i]);
                    }
                    for (int i = 0; i < rightFields.length; i++) {
                        row[leftFields.length + i] = right.value(r, rightFields[i]);
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(new RowMeta(names), rows);
    }
}
