// Stand-in for the host's entity type: entity name, declared field types and entry types, primary key "id".
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    /** field name -> type: a plain type name, or the id of the referenced entity ("[]" for multi). */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Map<String, Integer> defaultRows = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The declared fields, as the host's properties. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        fields.keySet().forEach(name -> properties.add(new DynamicProperty(name)));
        return properties;
    }

    public Map<String, String> fields() {
        return fields;
    }

    public Map<String, DynamicObjectType> entries() {
        return entries;
    }

    /** entry -> the rows a new data entity starts with. */
    public Map<String, Integer> defaultRows() {
        return defaultRows;
    }

    /** field -> the value a new row of an entry starts with. */
    public Map<String, Object> defaults() {
        return defaults;
    }

    /** The entity a basedata field refers to, or null for a plain field. */
    public String refEntity(String field) {
        String type = fields.get(field);
        if (type == null || PLAIN.contains(type)) {
            return null;
        }
        return type.endsWith("[]") ? type.substring(0, type.length() - 2) : type;
    }

    public boolean isMulti(String field) {
        String type = fields.get(field);
        return type != null && type.endsWith("[]");
    }

    /** The entry holding the field, or null when it is a header field. */
    public String entryOf(String field) {
        for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
            if (e.getValue().fields.containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final java.util.List<String> PLAIN = java.util.Arrays.asList(
            "string", "decimal", "date", "boolean", "long", "int");
}
