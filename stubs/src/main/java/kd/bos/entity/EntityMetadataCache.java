// Stand-in for the host platform's entity metadata cache (types built from metadata/<id>.json).
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.mainType(entityName);
    }
}
