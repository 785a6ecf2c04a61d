// Stand-in for the host's main entity type of a bill or base data.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name: an entry as its EntryProp, a field as its property; null when there is none. */
    public Object findProperty(String name) {
        if (entries().containsKey(name)) {
            return new EntryProp(name, defaultRows().getOrDefault(name, 0));
        }
        return getProperties().get(name);
    }
}
