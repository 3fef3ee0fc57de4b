/*
 * Lists the business type ids allowed for a bill type by reading the business type rows of the
 * cached bill type record.
 */
package kd.scmc.im.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型帮助类
 */
public class BizTypeHelper {

    /**
     * 单据类型可用的业务类型（单据类型 bos_billtype 的业务类型分录）；单据类型不属于该单据时为空
     */
    public static Set<Long> getBizTypeIds(Object billTypePk, String billEntityKey) {
        Set<Long> bizTypeIds = new HashSet<>(16);
        // Matching both id and billformid means a bill type that belongs to another form loads
        // nothing, so the result stays empty instead of failing.
        QFilter filter = new QFilter("id", "=", billTypePk).and("billformid", "=", billEntityKey);
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filter.toArray());
        if (billType != null) {
            // Ids go into a set, so a business type listed twice is returned once.
            billType.getDynamicObjectCollection("biztypeentry").forEach(row -> bizTypeIds.add(row.getLong("biztype_id")));
        }
        return bizTypeIds;
    }
}
