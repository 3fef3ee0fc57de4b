/* Stand-in for the host platform (not the real one): base-data control and unit conversion from the store. */
package kd.bos.servicehelper.basedata;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** An org may use the base data it created. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        // Only data created by the org passes here; the platform also lets an org use base data
        // shared or assigned to it.
        return new QFilter("createorg", "=", orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        QFilter visible = getBaseDataFilter(entityName, orgId);
        DynamicObjectCollection rows = new DynamicObjectCollection(DataStore.type(entityName));
        for (DynamicObject obj : DataStore.records(entityName)) {
            if (visible.test(obj) && (filter == null || filter.test(obj))) {
                rows.add(obj);
            }
        }
        return rows;
    }

    /**
     * The conversion of a material from one unit to another, from the unit-conversion records
     * "bd_measureunitconv" (material, srcunit, desunit, numerator, denominator): a source
     * quantity times numerator / denominator is the destination quantity. The same unit gives 1/1,
     * a record of the reverse direction is turned round, and none gives null.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long destUnitId) {
        DynamicObject conv = new DynamicObject(DataStore.type("bd_measureunitconv"));
        if (Objects.equals(srcUnitId, destUnitId)) {
            conv.set("numerator", 1L);
            conv.set("denominator", 1L);
            return conv;
        }
        for (DynamicObject rec : DataStore.records("bd_measureunitconv")) {
            if (rec.getLong("material_id") != materialId) {
                continue;
            }
            long src = rec.getLong("srcunit_id");
            long des = rec.getLong("desunit_id");
            if (src == srcUnitId && des == destUnitId || src == destUnitId && des == srcUnitId) {
                boolean reverse = src != srcUnitId;
                conv.set("numerator", rec.get(reverse ? "denominator" : "numerator"));
                conv.set("denominator", rec.get(reverse ? "numerator" : "denominator"));
                return conv;
            }
        }
        return null;
    }
}
