// Stand-in for the host's grouping of a data set: one row per group, with the group fields and the aggregates asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    /** {field or expression, kind, name} in the order asked. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** The number of rows in each group with a value in the field, under the field's name. */
    public GroupbyDataSet count(String field) {
        return add(field, "count", field);
    }

    /** The mean of the field's values in each group, under the field's name. */
    public GroupbyDataSet avg(String field) {
        return add(field, "avg", field);
    }

    public GroupbyDataSet sum(String field) {
        return add(field, "sum", field);
    }

    /** The sum of an arithmetic expression (+ - * / and parentheses over the fields) under the alias. */
    public GroupbyDataSet sum(String expression, String alias) {
        return add(expression, "sum", alias);
    }

    public GroupbyDataSet max(String field) {
        return add(field, "max", field);
    }

    public GroupbyDataSet min(String field) {
        return add(field, "min", field);
    }

    /** The group's values of the field joined with commas, under the alias. */
    public GroupbyDataSet groupConcat(String field, String alias) {
        return add(field, "concat", alias);
    }

    private GroupbyDataSet add(String field, String kind, String name) {
        aggregates.add(new String[] {field, kind, name});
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
        aggregates.forEach(a -> names.add(a[2]));
        List<Object[]> rows = DataSet.newRows();
        groups.forEach((key, members) -> {
            List<Object> out = new ArrayList<>(key);
            for (String[] aggregate : aggregates) {
                List<Object> values = new ArrayList<>();
                members.forEach(m -> {
                    Object v = "sum".equals(aggregate[1]) ? new Expression(aggregate[0], m).parse()
                            : source.value(m, aggregate[0]);
                    if (v != null) {
                        values.add(v);
                    }
                });
                out.add(aggregate(aggregate[1], values));
            }
            rows.add(out.toArray());
        });
        return new DataSet(new RowMeta(names.toArray(new String[0])), rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String kind, List<Object> values) {
        switch (kind) {
            case "count":
                return values.size();
            case "concat":
                return values.stream().map(String::valueOf).collect(Collectors.joining(","));
            case "max":
            case "min":
                return values.stream().reduce(null, (a, b) -> a == null || ("max".equals(kind)
                        ? ((Comparable) b).compareTo(a) > 0 : ((Comparable) b).compareTo(a) < 0) ? b : a);
            default:
                BigDecimal sum = values.stream().map(v -> new BigDecimal(v.toString()))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                return "sum".equals(kind) ? sum : values.isEmpty() ? null
                        : sum.divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP);
        }
    }

    /** An arithmetic expression over a row's fields, read left to right; a missing value counts as 0. */
    private final class Expression {
        private final String[] tokens;
        private final Object[] row;
        private int at;

        Expression(String text, Object[] row) {
            this.tokens = text.replaceAll("([()+\\-*/])", " $1 ").trim().split("\\s+");
            this.row = row;
        }

        BigDecimal parse() {
            BigDecimal value = term();
            while (at < tokens.length && ("+".equals(tokens[at]) || "-".equals(tokens[at]))) {
                value = "+".equals(tokens[at++]) ? value.add(term()) : value.subtract(term());
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (at < tokens.length && ("*".equals(tokens[at]) || "/".equals(tokens[at]))) {
                if ("*".equals(tokens[at++])) {
                    value = value.multiply(factor());
                } else {
                    BigDecimal divisor = factor();
                    value = divisor.signum() == 0 ? BigDecimal.ZERO : value.divide(divisor, 10, RoundingMode.HALF_UP);
                }
            }
            return value;
        }

        private BigDecimal factor() {
            String token = tokens[at++];
            if ("(".equals(token)) {
                BigDecimal value = parse();
                at++;
                return value;
            }
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            Object value = source.value(row, token);
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
    }
}
