/*
 * Gives the default owner of an inventory organisation by delegating to the company lookup in
 * ImptDataSourceHelper.
 */
package kd.scmc.im.business.helper;

import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;

/**
 * 货主帮助类
 */
public class OwnerHelper {

    /**
     * 库存组织的默认货主：组织的核算主体（公司）；未知组织为 null
     */
    public static Object getOwnerDefValue(Long orgId) {
        return ImptDataSourceHelper.getCompanyByOrg(orgId);
    }
}
