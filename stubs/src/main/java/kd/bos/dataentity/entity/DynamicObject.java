// Stand-in for the host's data entity: values in a map, typed by a DynamicObjectType; basedata fields hold the referenced row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        String base = baseOf(key);
        if (base != null) {
            DynamicObject ref = (DynamicObject) get(base);
            return ref == null ? null : ref.getPkValue();
        }
        if (!values.containsKey(key)) {
            if (type.entries().containsKey(key)) {
                values.put(key, new DynamicObjectCollection(type.entries().get(key), this));
            } else if (type.isMulti(key)) {
                DynamicObjectType item = new DynamicObjectType(type.refEntity(key));
                item.fields().put("fbasedataid", type.refEntity(key));
                values.put(key, new DynamicObjectCollection(item, this));
            }
        }
        return values.get(key);
    }

    public void set(String key, Object value) {
        String base = baseOf(key);
        if (base != null) {
            set(base, value);
            return;
        }
        values.put(key, convert(key, value));
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** The raw values, read by the stand-in's store when it copies a row. */
    public Map<String, Object> values() {
        return values;
    }

    /** "org_id" names the id of the basedata field "org"; returns "org", or null for any other key. */
    private String baseOf(String key) {
        if (!key.endsWith("_id") || type.fields().containsKey(key)) {
            return null;
        }
        String base = key.substring(0, key.length() - 3);
        return type.refEntity(base) != null && !type.isMulti(base) ? base : null;
    }

    /** Turns a given value into the field's declared type; basedata set by id loads the row from the store. */
    private Object convert(String key, Object value) {
        String declared = type.fields().get(key);
        if (value == null || declared == null) {
            return value instanceof Integer || value instanceof Short ? ((Number) value).longValue() : value;
        }
        switch (declared) {
            case "string":
                return value.toString();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "date":
                return value instanceof Date || "".equals(value) ? value : parseDate(value.toString());
            default:
                if (value instanceof DynamicObject || type.isMulti(key)) {
                    return value;
                }
                DynamicObject row = Store.row(type.refEntity(key), value);
                if (row == null) {
                    row = new DynamicObject(new DynamicObjectType(type.refEntity(key)));
                    row.set("id", value);
                }
                return row;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
