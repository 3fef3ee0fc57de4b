package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {

    /**
     * 实体是否有该字段
     */
    public static boolean isExistField(DynamicObjectType entityType, String fieldKey) {
        return entityType.getProperties().containsKey(fieldKey);
    }
}
