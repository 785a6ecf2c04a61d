// Stand-in for the host's data set: rows of values under a row meta, held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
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
        // Each call builds a fresh iterator over the held rows, so this stub's data set can be
        // read more than once, unlike the platform's data set, which can be iterated only once.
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

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** The rows sorted by the fields, each "field" or "field desc"; nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        java.util.Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = meta.indexOf(parts[0]);
            java.util.Comparator<Object[]> next = (a, b) -> a[index] == null || b[index] == null
                    ? (a[index] == b[index] ? 0 : a[index] == null ? -1 : 1)
                    : new BigDecimal(a[index].toString()).compareTo(new BigDecimal(b[index].toString()));
            if (!(rows.isEmpty() || rows.get(0)[index] == null || rows.get(0)[index] instanceof Number)) {
                next = (a, b) -> String.valueOf(a[index]).compareTo(String.valueOf(b[index]));
            }
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> mapped = newRows();
        forEach(row -> mapped.add(function.map(row)));
        return new DataSet(function.getResultRowMeta(), mapped);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> kept = newRows();
        rows.forEach(row -> {
            if (function.test(new Row(meta, row))) {
                kept.add(row);
            }
        });
        return new DataSet(meta, kept);
    }

    /** The rows with only these fields, in this order. */
    public DataSet select(String[] fields) {
        List<Object[]> selected = newRows();
        for (Object[] row : rows) {
            Object[] out = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                out[i] = value(row, fields[i]);
            }
            selected.add(out);
        }
        return new DataSet(new RowMeta(fields), selected);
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
