// Stand-in for the host's query service: runs queries on the in-memory store (standin.Query).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.run(entity, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** The first rows only, at most top of them. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        while (rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return Store.row(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null).isEmpty();
    }

    /** The keys of the matching rows in order, each once even when several entry rows match; at most top (all when < 0). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return query(entity, "id", filters, orderBy).stream().map(DynamicObject::getPkValue)
                .distinct().limit(top < 0 ? Long.MAX_VALUE : top).collect(Collectors.toList());
    }

    /** The query's rows as a data set, its fields named by the select list's aliases. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> names = Query.aliases(selectFields);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy)) {
            rows.add(names.stream().map(row::get).toArray());
        }
        return new DataSet(new RowMeta(names.toArray(new String[0])), rows);
    }
}
