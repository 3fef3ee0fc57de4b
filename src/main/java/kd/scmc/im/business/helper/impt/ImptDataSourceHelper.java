/*
 * Loads lookup data for the inventory-bill import checks: the current user's permitted inventory
 * organization ids for a bill and app, each bill's inventory-scheme transceiver, and the schemes
 * allowed per bill business type. It extends the importdata helper of the same name and reuses its
 * queries.
 */
package kd.scmc.im.business.helper.impt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;

/**
 * 库存单据引入明细校验的数据查询：仓库、单位、核算组织、辅助属性的查询沿用 importdata 的同名规则
 */
public class ImptDataSourceHelper extends kd.scmc.im.business.helper.importdata.ImptDataSourceHelper {

    /**
     * 当前用户在该单据上有权限的库存组织id
     */
    public static Set<Long> getHasPermissionOrgIds(String billType, String appId) {
        Set<Long> orgIds = new HashSet<>(16);
        for (Map<String, String> orgData : NewInvOrgHelper.getPermissionOrgsByAppId(billType, appId)) {
            // Ids arrive as strings and are parsed with Long.valueOf; the set drops duplicates.
            orgIds.add(Long.valueOf(orgData.get("id")));
        }
        return orgIds;
    }

    /**
     * 单据id - 其库存事务的收发货对象（transceiver）
     */
    public static Map<Long, String> getBillToTransceiver(Map<Long, List<Long>> invschemeToBills) {
        Map<Long, String> billToTransceiver = new HashMap<>(16);
        // Each referenced scheme is loaded once from the cache, and its transceiver is then fanned
        // out to every bill that uses it. A scheme that is not returned leaves its bills without
        // an entry.
        Map<Object, DynamicObject> invschemes = BusinessDataServiceHelper.loadFromCache(invschemeToBills.keySet().toArray(), "im_invscheme");
        for (DynamicObject invscheme : invschemes.values()) {
            String transceiver = invscheme.getString("transceiver");
            invschemeToBills.get(invscheme.getLong("id")).forEach(billId -> billToTransceiver.put(billId, transceiver));
        }
        return billToTransceiver;
    }

    /**
     * 单据.业务类型 - 可用的库存事务
     */
    public static Map<String, List<Long>> getBillBizTypeToInvschemes(Set<String> billBizTypeKeys) {
        // Delegates to the parent's getBillBizTypeToInvSchemes.
        return getBillBizTypeToInvSchemes(billBizTypeKeys);
    }
}
