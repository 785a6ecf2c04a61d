// Stand-in host's database: one in-memory map of entity -> rows by id, ids from a counter in the host's range (above 2^31, so ids read back from JSON stay Long).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 1L << 31;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    /**
     * Puts rows in: {"entity": [{"id": 1, "field": value, "basedata": id, "entry": [{...}], "multi": [ids]}]}. A row
     * already stored takes the new values in place, so references to it stay valid.
     */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                Object id = ((JSONObject) o).get("id");
                DynamicObject row = row(entity, id);
                if (row == null) {
                    row = new DynamicObject(Metadata.type(entity));
                    table(entity).put(key(id), row);
                }
                row.values().clear();
                row.set("id", id);
            }
        }
        // Values go in after every row exists, so references by id find their rows in any order.
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                fill(row(entity, ((JSONObject) o).get("id")), (JSONObject) o);
            }
        }
    }

    private static void fill(DynamicObject row, JSONObject values) {
        DynamicObjectType type = row.getDynamicObjectType();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (type.entries().containsKey(e.getKey())) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) e.getValue()) {
                    DynamicObject entryRow = entry.addNew();
                    entryRow.set("id", newId());
                    entryRow.set("seq", entry.size());
                    fill(entryRow, (JSONObject) item);
                }
            } else if (type.isMulti(e.getKey())) {
                DynamicObjectCollection multi = row.getDynamicObjectCollection(e.getKey());
                for (Object id : (JSONArray) e.getValue()) {
                    multi.addNew().set("fbasedataid_id", id);
                }
            } else if (type.refEntity(e.getKey()) != null) {
                row.set(e.getKey() + "_id", e.getValue());
            } else {
                row.set(e.getKey(), e.getValue());
            }
        }
    }

    /** The stored row itself, or null. */
    public static synchronized DynamicObject row(String entity, Object pk) {
        return pk == null ? null : table(entity).get(key(pk));
    }

    /** The stored rows of an entity, in the order they came in. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /**
     * Saves a row: new rows and entry rows get ids, entry rows their seq from 1, a bill without a number "NO<id>";
     * a stored row takes the new values in place.
     */
    public static synchronized void save(DynamicObject row) {
        if (row.getPkValue() == null || row.getLong("id") == 0L) {
            row.set("id", newId());
        }
        if (row.getDynamicObjectType().fields().containsKey("billno") && row.get("billno") == null) {
            row.set("billno", "NO" + row.getPkValue());
        }
        for (String entry : row.getDynamicObjectType().entries().keySet()) {
            int seq = 0;
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                if (entryRow.getPkValue() == null) {
                    entryRow.set("id", newId());
                }
                entryRow.set("seq", ++seq);
            }
        }
        DynamicObject copy = copy(row);
        loadReferences(copy);
        DynamicObject stored = row(row.getDynamicObjectType().getName(), row.getPkValue());
        if (stored == null) {
            table(row.getDynamicObjectType().getName()).put(key(row.getPkValue()), copy);
        } else {
            stored.values().clear();
            stored.values().putAll(copy.values());
        }
    }

    /** Basedata fields that hold an id get the row, as a saved bill has them when it is loaded again. */
    private static void loadReferences(DynamicObject row) {
        DynamicObjectType type = row.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            String entity = type.refEntity(e.getKey());
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(Store::loadReferences);
            } else if (entity != null && !type.isMulti(e.getKey())) {
                e.setValue(DynamicObject.reference(entity, e.getValue()));
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    /** A copy of every stored row, for a transaction to go back to. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snapshot = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((pk, row) -> copies.put(pk, copy(row)));
            snapshot.put(entity, copies);
        });
        return snapshot;
    }

    /** Puts the store back as the snapshot had it; rows keep their identity, so references stay valid. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.forEach((entity, rows) -> {
            Map<Object, DynamicObject> before = snapshot.getOrDefault(entity, new LinkedHashMap<>());
            rows.keySet().retainAll(before.keySet());
            before.forEach((pk, old) -> {
                DynamicObject row = rows.putIfAbsent(pk, old);
                if (row != null) {
                    row.values().clear();
                    row.values().putAll(old.values());
                }
            });
        });
    }

    /** A copy of a row as a form or a service works on it: its own values and entries, references shared. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                copy.values().put(e.getKey(), rows);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copy(r));
                }
            } else {
                copy.values().put(e.getKey(), v);
            }
        }
        return copy;
    }

    /** An entity's rows; the host's administrative orgs (bos_adminorg) are its orgs, the bos_org rows. */
    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent("bos_adminorg".equals(entity) ? "bos_org" : entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString();
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : text;
    }
}
