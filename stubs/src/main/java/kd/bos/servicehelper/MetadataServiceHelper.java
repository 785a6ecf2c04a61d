// Stand-in for the host's metadata service: entity types from standin.Metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
