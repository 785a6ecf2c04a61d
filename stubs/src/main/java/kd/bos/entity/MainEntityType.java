// Stand-in for the host's main entity type of a bill or base data.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /**
     * The property of that name: an entry as its EntryProp, a decimal field (of the header or an entry) as a QtyProp,
     * a field as its property; null when there is none.
     */
    public Object findProperty(String name) {
        if (entries().containsKey(name)) {
            return new EntryProp(name, defaultRows().getOrDefault(name, 0));
        }
        String entry = entryOf(name);
        if ("decimal".equals(entry == null ? fields().get(name) : entries().get(entry).fields().get(name))) {
            return new QtyProp(name);
        }
        return getProperties().get(name);
    }
}
