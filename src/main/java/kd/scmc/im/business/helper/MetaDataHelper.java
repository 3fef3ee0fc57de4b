/*
 * Answers two metadata questions: whether an entity type declares a field, and whether an app
 * numbered cal is deployed.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {

    /**
     * 实体是否有该字段
     */
    public static boolean isExistField(DynamicObjectType entityType, String fieldKey) {
        // Only exact property keys of this entity type match.
        return entityType.getProperties().containsKey(fieldKey);
    }

    /**
     * 业务应用中是否存在存货核算：已部署应用（bos_app）中有编码为 cal 的应用
     */
    public static boolean isBizAppExistCal() {
        // Any bos_app record with number cal makes this true.
        return BusinessDataServiceHelper.loadSingleFromCache("bos_app", "id",
                new QFilter("number", "=", "cal").toArray()) != null;
    }
}
