// Replacement for the common module's data-entity helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.EntryGrid;

public class DynamicObjectUtil {
    /** The rows by the text of a field (a basedata field by its id); a later row with the same key wins. */
    public static Map<String, DynamicObject> colsToMap(DynamicObjectCollection rows, String key) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Object value = row.get(key);
            map.put(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value), row);
        }
        return map;
    }

    /** A field's text on each row. */
    public static List<String> getProVal2List(DynamicObject[] rows, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getString(field));
        }
        return values;
    }

    /** A field's value on each row as an id. */
    public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** "id" and the entity's header fields, comma-separated; with entries, their fields as "entry.field" too. */
    public static String getSelectfields(String entity, boolean withEntries) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> fields = new ArrayList<>(type.fields().keySet());
        fields.add(0, "id");
        if (withEntries) {
            type.entries().forEach((entry, entryType) -> entryType.fields().keySet()
                    .forEach(field -> fields.add(entry + "." + field)));
        }
        return String.join(",", fields);
    }

    /** The fields of the grid's entry. */
    public static List<String> getContainerProperties(EntryGrid grid) {
        List<String> names = new ArrayList<>();
        grid.getView().getModel().getEntryEntity(grid.getKey()).getDynamicObjectType().getProperties()
                .forEach(p -> names.add(p.getName()));
        return names;
    }
}
