/* Stand-in for the host platform (not the real one): entity types from the host's record store. */
package kd.bos.entity;

import kd.bos.host.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityKey) {
        return DataStore.type(entityKey);
    }
}
