// Stand-in for the host's query filter: a condition on a property path, joined with and/or, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Joined filters in the order given: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();
    /** SQL text naming database tables: kept as given, not evaluated here. */
    private boolean sql;
    /** The "1!=1" filter: no row passes it. */
    private boolean none;
    /** The value names another property path of the same row, compared with it. */
    private boolean isField;

    /** A filter written as SQL; the stand-in keeps its text and lets every row through it. */
    public static QFilter sqlExpress(String property, String cp, String sqlText) {
        QFilter filter = new QFilter(property, cp, sqlText);
        filter.sql = true;
        return filter;
    }

    public Object getValue() {
        return value;
    }

    public String toCurrentString() {
        return toString();
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean isField) {
        this(property, cp, value);
        this.isField = isField;
    }

    /** A filter as text: the stand-in knows "1=1", which lets every row through, and "1!=1", which lets none. */
    public static QFilter of(String text) {
        String plain = text.replace(" ", "");
        if (!"1=1".equals(plain) && !"1!=1".equals(plain)) {
            throw new UnsupportedOperationException("filter " + text);
        }
        QFilter filter = sqlExpress("1", "=", text);
        filter.sql = "1=1".equals(plain);
        filter.none = !filter.sql;
        return filter;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    /** The filter as SQL-like text, e.g. "id in (1,2) AND enable = 1". */
    @Override
    public String toString() {
        Object shown = value instanceof Collection || value instanceof Object[]
                ? "(" + values().stream().map(String::valueOf).collect(Collectors.joining(",")) + ")" : value;
        StringBuilder text = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + shown));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0].toString().toUpperCase()).append(' ').append(nest[1]);
        }
        return text.toString();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path the filter reads, nested ones included. */
    public List<String> properties() {
        List<String> all = new ArrayList<>(Collections.singletonList(property));
        if (isField) {
            all.add(value.toString());
        }
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).properties());
        }
        return all;
    }

    /**
     * Evaluates the filter, reading each property path through valueOf (a number in place of the property is that
     * constant, as in "1 != 1"); joins go left to right.
     */
    public boolean test(Function<String, Object> valueOf) {
        Object actual = property.matches("-?\\d+") ? new BigDecimal(property) : valueOf.apply(property);
        boolean result = !none && (sql || compare(actual, isField ? valueOf.apply(value.toString()) : value));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valueOf);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual, Object value) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            case "in":
                // As SQL's IN (NULL): a null value matches no row.
                return values(value).stream().anyMatch(v -> v != null && same(actual, v));
            case "not in":
                return values(value).stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && actual.toString().matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private Collection<?> values() {
        return values(value);
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Numbers as BigDecimal, dates as their time, basedata as its id. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }
}
