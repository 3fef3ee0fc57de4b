/*
 * Finds the default line type configured for a business type.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行类型帮助类
 */
public class LineTypeHelper {

    /**
     * 业务类型的默认行类型，取业务类型与行类型对应关系中的默认行，没有时为空
     */
    public static DynamicObject getLineTypeByBizType(DynamicObject bizType) {
        // bizType must not be null, since its primary key feeds the filter.
        QFilter filter = new QFilter("biztype", "=", bizType.getPkValue());
        filter.and("isdefault", "=", true);
        DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache("bd_biztypelinetype", "linetype",
                filter.toArray());
        // Only the linetype field is loaded from the relation, and it is returned as a reference.
        return relation == null ? null : relation.getDynamicObject("linetype");
    }
}
