// Stand-in for the platform's metadata helper: entity types from the in-memory store's metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.type(entityNumber);
    }
}
