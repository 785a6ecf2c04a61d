// Stand-in for the host's entity metadata cache: answers from standin.Metadata.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
