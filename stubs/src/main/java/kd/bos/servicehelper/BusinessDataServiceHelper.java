// Stand-in for the host's business data service: loads copies of store rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.row(entity, pk);
        if (row == null) {
            throw new IllegalStateException("no " + entity + " with id " + pk);
        }
        return Store.copy(row);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** The row with these fields; the stand-in loads every field. Null when there is none. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        DynamicObject row = Store.row(entity, pk);
        return row == null ? null : Store.copy(row);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The rows with these keys, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byKey(load(pks, Metadata.type(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }

    /** Copies of the stored rows with these keys, in the keys' order; missing keys are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.row(type.getName(), pk);
            if (row != null) {
                rows.add(Store.copy(row));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Fills the referenced base data of loaded rows; the stand-in's basedata fields already hold their rows. */
    public static Object[] loadRefence(Object[] rows, DynamicObjectType type) {
        return rows;
    }

    /** Copies of the stored rows matching the filters; the stand-in loads every field. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /** The same, in this order. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1).toArray(), Metadata.type(entity));
    }

    /** The matching rows by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byKey(load(entity, selectFields, filters));
    }

    private static Map<Object, DynamicObject> byKey(DynamicObject[] loaded) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : loaded) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
