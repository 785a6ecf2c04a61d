// Stand-in for the host's set of the data entities a conversion builds, by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    /** The set holds these data entities of the type in place of those it had. */
    public void Parse(DynamicObject[] dataEntities, DynamicObjectType type) {
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            entities.add(new ExtendedDataEntity(dataEntity));
        }
        byKey.put(type.getName(), entities);
    }
}
