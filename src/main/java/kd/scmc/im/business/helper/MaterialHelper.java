/*
 * Resolves a material business-info record to its material master record.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料帮助类
 */
public class MaterialHelper {

    /**
     * 物料业务信息（如库存信息）对应的物料主档，业务信息为空时为 null
     */
    public static DynamicObject getMaterialByMatBiz(DynamicObject materialBizInfo) {
        if (materialBizInfo == null) {
            return null;
        }
        // The master id is read through masterid.id of the business-info record.
        QFilter filter = new QFilter("id", QCP.equals, materialBizInfo.getLong("masterid.id"));
        // Only id, baseunit, auxptyunit and unitconvertdir are loaded, so other master fields are
        // not present on the returned object.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,baseunit,auxptyunit,unitconvertdir", filter.toArray());
    }
}
