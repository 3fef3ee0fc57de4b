/* Stand-in for the host platform (not the real one): entity types from the host's record store. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityKey) {
        return DataStore.type(entityKey);
    }
}
