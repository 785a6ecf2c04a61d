// Stand-in for the host's grouping of a data set: one row per group, with the group fields and the aggregates asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    /** {field, "count"|"avg"} in the order asked. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** The number of rows in each group with a value in the field, under the field's name. */
    public GroupbyDataSet count(String field) {
        aggregates.add(new String[] {field, "count"});
        return this;
    }

    /** The mean of the field's values in each group, under the field's name. */
    public GroupbyDataSet avg(String field) {
        aggregates.add(new String[] {field, "avg"});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(source.value(row, field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        aggregates.forEach(a -> names.add(a[0]));
        List<Object[]> rows = DataSet.newRows();
        groups.forEach((key, members) -> {
            List<Object> out = new ArrayList<>(key);
            for (String[] aggregate : aggregates) {
                List<Object> values = new ArrayList<>();
                members.forEach(m -> {
                    Object v = source.value(m, aggregate[0]);
                    if (v != null) {
                        values.add(v);
                    }
                });
                if ("count".equals(aggregate[1])) {
                    out.add(values.size());
                } else {
                    BigDecimal sum = values.stream().map(v -> new BigDecimal(v.toString()))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    out.add(values.isEmpty() ? null
                            : sum.divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP));
                }
            }
            rows.add(out.toArray());
        });
        return new DataSet(new RowMeta(names.toArray(new String[0])), rows);
    }
}
