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

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A field's value (a boolean or decimal field never set reads false or 0); "a.b" walks through basedata (reading a basedata id that was set as it is from the store),
     * unless a query result holds "a.b" itself.
     */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Object ref = get(head);
            if (ref != null && !(ref instanceof DynamicObject) && !"id".equals(rest)) {
                ref = Store.row(type.refEntity(head), ref);
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : ref;
        }
        String base = baseOf(key);
        if (base != null) {
            Object ref = get(base);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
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
        Object value = values.get(key);
        if (value == null && !values.containsKey(key)) {
            String declared = type.fields().get(key);
            return "boolean".equals(declared) ? Boolean.FALSE : "decimal".equals(declared) ? BigDecimal.ZERO : null;
        }
        return value;
    }

    /**
     * Sets a value in the field's declared type (a multi basedata field set to null is emptied; set to an array of ids, holds those rows). "org_id" set to an id loads that row into the basedata field "org";
     * a basedata field set to anything but a row keeps the value as given until the row is saved.
     */
    public void set(String key, Object value) {
        String base = baseOf(key);
        if (base != null) {
            values.put(base, reference(type.refEntity(base), value));
            return;
        }
        if (type.isMulti(key) && (value == null || value instanceof Object[])) {
            values.remove(key);
            for (Object id : value == null ? new Object[0] : (Object[]) value) {
                getDynamicObjectCollection(key).addNew().set("fbasedataid_id", id);
            }
            return;
        }
        values.put(key, convert(key, value));
    }

    /** The stored row of an entity with this id, or a row holding only the id when the store has none; id 0 is the empty reference, null. */
    public static DynamicObject reference(String entity, Object id) {
        if (id == null || id instanceof DynamicObject || "0".equals(id.toString())) {
            return id instanceof DynamicObject ? (DynamicObject) id : null;
        }
        DynamicObject row = Store.row(entity, id);
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType(entity));
            row.set("id", id);
        }
        return row;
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

    public int getInt(String key) {
        Object v = get(key);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    /** A text field as a multi-language string, or null. */
    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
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

    /** Turns a given value into the field's declared type (a decimal set to null holds 0, as the host's do). */
    private Object convert(String key, Object value) {
        String declared = type.fields().get(key);
        if (value == null && "decimal".equals(declared)) {
            return BigDecimal.ZERO;
        }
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
                if (value instanceof java.time.LocalDateTime) {
                    return Date.from(((java.time.LocalDateTime) value).atZone(java.time.ZoneId.systemDefault()).toInstant());
                }
                return value instanceof Date || "".equals(value) ? value : parseDate(value.toString());
            default:
                return value instanceof Integer ? ((Integer) value).longValue() : value;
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
