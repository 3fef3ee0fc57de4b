/*
 * Reads a yes/no system parameter from a parameter entity by its number.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数帮助类
 */
public class SystemCallParamHelper {

    /**
     * 系统参数是否启用：参数实体中编码为该参数的记录，参数值为是
     */
    public static boolean isEnable(String paramEntityKey, String paramKey) {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(paramEntityKey, "number,value",
                new QFilter("number", "=", paramKey).toArray());
        // A missing parameter record counts as disabled; only number and value are loaded.
        return param != null && param.getBoolean("value");
    }
}
