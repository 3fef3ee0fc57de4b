/* Stand-in for the host platform (not the real one): the type of a bill or base-data entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity of this module keeps its main organization in "org". */
    public String getMainOrg() {
        return "org";
    }

    /** Every entity of this module belongs to the inventory app. */
    public String getAppId() {
        return "im";
    }
}
