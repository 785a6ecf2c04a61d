// Stand-in for the host's description of a data set's rows: its field names in order.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(String[] names) {
        this.fields = Arrays.stream(names).map(Field::new).toArray(Field[]::new);
    }

    /** The stand-in keeps values as they come; the types are not checked. */
    public RowMeta(String[] names, DataType[] types) {
        this(names);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** The field of that name, or null. */
    public Field getField(String name, boolean caseSensitive) {
        return Arrays.stream(fields).filter(f -> caseSensitive ? f.getName().equals(name)
                : f.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
