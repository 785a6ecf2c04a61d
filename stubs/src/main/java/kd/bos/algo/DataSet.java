// Stand-in for the host's data set: rows of values under a row meta, held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    final List<Object[]> rows;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(meta, values)).iterator();
    }

    /** The number of rows with a value in the field; with distinct, of different values. */
    public int count(String field, boolean distinct) {
        int index = meta.indexOf(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] != null && (!distinct || seen.add(row[index]))) {
                count++;
            }
        }
        return count;
    }

    /** An inner join with another data set, on fields whose values are equal as text. */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    Object value(Object[] row, String field) {
        return row[meta.indexOf(field)];
    }

    static boolean same(Object a, Object b) {
        return a != null && b != null && Objects.equals(a.toString(), b.toString());
    }

    @Override
    public void close() {
    }

    static List<Object[]> newRows() {
        return new ArrayList<>();
    }
}
