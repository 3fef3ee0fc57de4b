/*
 * Collects, for each material, the measurement units it can be entered in. These are the base unit
 * read from the material master, then both sides of every unit conversion of the requested
 * conversion type. Results gather in one map through addUnit, which keeps each unit once per
 * material in first-seen order.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位帮助类
 */
public class AuxQtyAndUnitHelper {

    /**
     * 各物料可用的计量单位：物料的基本单位，以及该物料该换算类型的单位换算中的单位
     *
     * @param materialIds 物料id
     * @param type        换算类型（单位换算的converttype）
     * @return 物料id对应的计量单位id列表
     */
    public static Map<Long, List<Long>> getAssistMUListResult(List<Long> materialIds, String type) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        // Base units go in first, so a loaded material's base unit heads its list; e.g. base kg
        // plus a box-to-kg conversion yields [kg, box].
        for (DynamicObject material : BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material").values()) {
            addUnit(result, material.getLong("id"), material.getLong("baseunit_id"));
        }
        QFilter filter = new QFilter("material", QCP.in, materialIds).and("converttype", QCP.equals, type);
        // Only material, srcunit and desunit are loaded, which is all addUnit reads.
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "material,srcunit,desunit", filter.toArray())) {
            addUnit(result, conv.getLong("material_id"), conv.getLong("srcunit_id"));
            addUnit(result, conv.getLong("material_id"), conv.getLong("desunit_id"));
        }
        return result;
    }

    private static void addUnit(Map<Long, List<Long>> result, Long materialId, Long unitId) {
        List<Long> units = result.computeIfAbsent(materialId, k -> new ArrayList<>());
        // contains is a linear check on the list; it keeps a unit that appears in several
        // conversions only once.
        if (!units.contains(unitId)) {
            units.add(unitId);
        }
    }
}
