// Stand-in host's query engine: selects, filters and orders store rows in memory; an entry path gives one row per entry row.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private final String entity;
    private final String entry;
    private final List<String[]> selects = new ArrayList<>();

    private Query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        this.entity = entity;
        Set<String> paths = new LinkedHashSet<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(as\\s+)?");
            selects.add(new String[] {parts[0], parts[parts.length - 1]});
            paths.add(parts[0]);
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            paths.addAll(filter.properties());
        }
        paths.addAll(orders(orderBy));
        DynamicObjectType type = Metadata.type(entity);
        this.entry = paths.stream().map(p -> p.split("\\.")[0]).filter(type.entries()::containsKey)
                .findFirst().orElse(null);
    }

    /** The names the select list gives its fields: the alias where there is one, else the path. */
    public static List<String> aliases(String selectFields) {
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(as\\s+)?");
            names.add(parts[parts.length - 1]);
        }
        return names;
    }

    /** Rows of the entity matching every filter, in the given order, holding the selected paths (or their aliases). */
    public static DynamicObjectCollection run(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Query query = new Query(entity, selectFields, filters, orderBy);
        List<DynamicObject[]> found = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            List<DynamicObject> entryRows = query.entry == null ? null : row.getDynamicObjectCollection(query.entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty()
                    ? Arrays.asList((DynamicObject) null) : entryRows) {
                DynamicObject[] at = {row, entryRow};
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(p -> query.value(at, p)))) {
                    found.add(at);
                }
            }
        }
        List<String> orders = orders(orderBy);
        Comparator<DynamicObject[]> byOrder = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.split("\\s+");
            Comparator<DynamicObject[]> next = (a, b) -> compare(query.value(a, parts[0]), query.value(b, parts[0]));
            byOrder = byOrder.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        found.sort(byOrder);
        DynamicObjectType resultType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        for (DynamicObject[] at : found) {
            DynamicObject out = result.addNew();
            for (String[] select : query.selects) {
                out.set(select[1], query.value(at, select[0]));
            }
        }
        return result;
    }

    /** The value at a path such as "billentry.material.number"; basedata at the end of a path gives its id (0 when empty). */
    private Object value(DynamicObject[] at, String path) {
        DynamicObject row = at[0];
        if (path.equals(entry) || path.startsWith(entry + ".")) {
            row = at[1];
            path = path.equals(entry) ? "id" : path.substring(entry.length() + 1);
        }
        Object value = row == null ? null : row.get(path);
        if (value == null && row != null && row.getDynamicObjectType().refEntity(path) != null
                && !row.getDynamicObjectType().isMulti(path)) {
            return 0L; // an empty reference's own column holds 0; paths through it find no row
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<String> orders(String orderBy) {
        List<String> orders = new ArrayList<>();
        for (String order : orderBy == null ? new String[0] : orderBy.split(",")) {
            if (!order.trim().isEmpty()) {
                orders.add(order.trim());
            }
        }
        return orders;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass()
                ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
