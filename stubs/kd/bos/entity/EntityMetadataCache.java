// Stand-in for the platform's metadata cache: entity types come from the in-memory store's metadata files.
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.type(entityNumber);
    }
}
