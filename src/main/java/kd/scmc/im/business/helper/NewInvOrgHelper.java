/*
 * Lists the inventory organisations on which the current user holds form permissions. Permission
 * rows are filtered by the current user, the form and, optionally, the app. Each referenced
 * organisation is kept once, only if it has the inventory function, and becomes a small map of id
 * and number strings. getPermissionOrgs is the variant with no app restriction.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 库存组织权限帮助类
 */
public class NewInvOrgHelper {

    /**
     * 用户表单权限：用户 user、表单 entity、组织 org、应用 app
     */
    private static final String PERM_USERFORMORG = "perm_userformorg";

    /**
     * 当前用户在该表单上有权限的库存组织，appId为空时不区分应用
     */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String entityKey, String appId) {
        // The user comes from RequestContext, so results differ per logged-in caller.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getUserId());
        filter.and("entity", "=", entityKey);
        if (appId != null) {
            filter.and("app", "=", appId);
        }
        List<Map<String, String>> orgs = new ArrayList<>();
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject perm : BusinessDataServiceHelper.loadFromCache(PERM_USERFORMORG, filter.toArray()).values()) {
            DynamicObject org = perm.getDynamicObject("org");
            // 只要库存职能的组织，同一组织只取一次
            if (org == null || orgIds.contains(org.getPkValue()) || !OrgUnitServiceHelper
                    .checkOrgFunction((Long) org.getPkValue(), OrgViewTypeEnum.IS_INVENTORY.getViewType())) {
                // orgIds holds the keys already emitted; the function check casts the organisation
                // key to Long.
                continue;
            }
            orgIds.add(org.getPkValue());
            Map<String, String> orgData = new HashMap<>(2);
            // The id is stored as a string, so callers comparing it with numeric ids must convert.
            orgData.put("id", String.valueOf(org.getPkValue()));
            orgData.put("number", org.getString("number"));
            orgs.add(orgData);
        }
        return orgs;
    }

    /**
     * 当前用户在该表单上有权限的库存组织
     */
    public static List<Map<String, String>> getPermissionOrgs(String entityKey) {
        // A null app id skips the app condition entirely.
        return getPermissionOrgsByAppId(entityKey, null);
    }
}
