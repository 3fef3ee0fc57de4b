/*
 * Import checks for inventory bill entries that return GeneralValResultInfo instead of
 * ValidateResult. Most methods call the same-named importdata rule, either through its fully
 * qualified class or through a different overload, and then convert the result with toInfo, which
 * copies each message across. The rest build their own info with the local error. checkAuxpty
 * alone returns a map of flags that tell the caller how to continue the import loop.
 */
package kd.scmc.im.business.helper.impt;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.im.business.pojo.GeneralValResultInfo;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 库存单据引入明细校验规则：与 importdata 相同的规则沿用其实现，结果为单条提示的 GeneralValResultInfo
 */
public class ImptValidateHelper extends kd.scmc.im.business.helper.importdata.ImptValidateHelper {

    private static final String SYSTEM_TYPE = "scmc-im-business";

    /**
     * 备注：没有备注数据时通过
     */
    public static GeneralValResultInfo checkComment(Map<String, String> commentData) {
        // A null map passes here, before the parent rule is reached.
        if (commentData == null) {
            return new GeneralValResultInfo();
        }
        // The qualified call reaches the parent's rule instead of this method of the same name.
        return toInfo(kd.scmc.im.business.helper.importdata.ImptValidateHelper.checkComment(commentData));
    }

    /**
     * 库存类型须可用；为空时不校验
     */
    public static GeneralValResultInfo checkInvType(DynamicObject invType) {
        // Only the enable flag is checked here, not the audit status.
        return checkEnable(invType, ResManager.loadKDString("编码为%s的库存类型已禁用。", "ImptValidateHelperCkInvTypeEnableErr", SYSTEM_TYPE));
    }

    /**
     * 库存状态须可用；为空时不校验
     */
    public static GeneralValResultInfo checkInvStatus(DynamicObject invStatus) {
        return checkEnable(invStatus, ResManager.loadKDString("编码为%s的库存状态已禁用。", "ImptValidateHelperCkInvStatusEnableErr", SYSTEM_TYPE));
    }

    /**
     * 核算组织类型的货主须为库存组织可作货主的核算组织；传入需求组织（采购入库）时，需求组织的核算主体也可作货主
     */
    public static GeneralValResultInfo checkOwner(DynamicObject billObj, String ownerType, DynamicObject owner, DynamicObject reqOrg,
                                                  DynamicObject org, List<Object> accountOwners, String billType) {
        // The four-argument overload is the parent's accounting-owner rule. It passes on a null
        // owner, so owner is non-null past this point.
        ValidateResult result = checkOwner(ownerType, owner, org, accountOwners);
        if (result.getIsVaild() || reqOrg == null) {
            return toInfo(result);
        }
        // Fallback for a failed owner when a demand organization is given: the owner passes if its
        // key equals the company that getCompanyByOrg returns for the demand organization.
        if (owner.getPkValue().equals(ImptDataSourceHelper.getCompanyByOrg((Long) reqOrg.getPkValue()))) {
            return new GeneralValResultInfo();
        }
        return error(String.format(ResManager.loadKDString("库存组织%1$s和需求组织%2$s下不存在编码为%3$s的核算组织类型货主。", "ImptValidateHelperCkOwnerErr_0", SYSTEM_TYPE),
                org.getString("number"), reqOrg.getString("number"), owner.getString("number")));
    }

    /**
     * 仓位：字段按路径传入（如 location.id），规则同 importdata；没有仓库时不校验
     */
    public static GeneralValResultInfo checkLocation(DynamicObject entryObj, DynamicObject warehouse, String locationFieldPath) {
        if (warehouse == null) {
            return new GeneralValResultInfo();
        }
        // Only the part before the first dot names the field, so location.id becomes location, and
        // a path without a dot is used whole.
        return toInfo(kd.scmc.im.business.helper.importdata.ImptValidateHelper.checkLocation(entryObj, warehouse,
                StringUtils.substringBefore(locationFieldPath, ".")));
    }

    /**
     * 库存事务必填，且须为单据、业务类型可用的库存事务之一
     */
    public static GeneralValResultInfo checkInvschemes(DynamicObject invscheme, List<Long> invschemeIds) {
        // A missing scheme is an error here, unlike the null-tolerant checks.
        if (invscheme == null) {
            return error(ResManager.loadKDString("库存事务不能为空。", "ImptValidateHelperCkInvSchemeNullErr", SYSTEM_TYPE));
        }
        // A null id list rejects every scheme.
        if (invschemeIds != null && invschemeIds.contains(invscheme.getLong("id"))) {
            return new GeneralValResultInfo();
        }
        return error(String.format(ResManager.loadKDString("编码为%s的库存事务与单据的业务类型不匹配或禁用。", "ImptValidateHelperCkInvSchemeErr", SYSTEM_TYPE),
                invscheme.getString("number")));
    }

    /**
     * 库存部门，规则同 importdata
     */
    public static GeneralValResultInfo checkDept(DynamicObject billObj, List<Long> depts) {
        return toInfo(kd.scmc.im.business.helper.importdata.ImptValidateHelper.checkDept(billObj, depts));
    }

    /**
     * 辅助属性值，规则同 importdata（设置取自 auxInfo）；结果：isSuccess 是否通过，不通过时 isPBreak 跳过本单剩余分录、
     * isNext 转下一单据、errMsg 提示
     */
    public static Map<String, Object> checkAuxpty(DynamicObject entryObj, Map<String, Object> auxInfo,
                                                  Map<Long, Integer> materialToAuxptySize, Map<Long, List<Map<String, Object>>> materialToAuxSetup) {
        // Calls the parent's three-argument rule with the entry's material as the inventory info,
        // so auxInfo must carry materialToAuxSetup.
        GeneralValResultInfo info = toInfo(checkAuxpty(entryObj, entryObj.getDynamicObject("material"), auxInfo));
        Map<String, Object> result = new HashMap<>(8);
        result.put("isSuccess", info.getIsVaild());
        // On success the map holds only isSuccess; on failure isPBreak and isNext are both TRUE,
        // and errMsg holds the message.
        if (!info.getIsVaild()) {
            result.put("isPBreak", Boolean.TRUE);
            result.put("isNext", Boolean.TRUE);
            result.put("errMsg", info.getValResult());
        }
        return result;
    }

    /**
     * 计量单位，规则同 importdata
     */
    public static GeneralValResultInfo checkUnit(Set<Long> fixedConvUnits, Long unitId) {
        return toInfo(kd.scmc.im.business.helper.importdata.ImptValidateHelper.checkUnit(fixedConvUnits, unitId));
    }

    /**
     * 数量、辅助数量，规则同 importdata
     */
    public static GeneralValResultInfo checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        return toInfo(kd.scmc.im.business.helper.importdata.ImptValidateHelper.checkQty(qty, qtyunit2nd));
    }

    private static GeneralValResultInfo checkEnable(DynamicObject baseData, String errTemplate) {
        // Unlike the parent's isUsable, status is not checked here, and a null value passes.
        if (baseData == null || EnableStatusEnum.ENABLE.getValue().equals(baseData.getString("enable"))) {
            return new GeneralValResultInfo();
        }
        return error(String.format(errTemplate, baseData.getString("number")));
    }

    private static GeneralValResultInfo toInfo(ValidateResult result) {
        GeneralValResultInfo info = new GeneralValResultInfo();
        // A result with no messages yields an empty info, which is the passing form.
        result.getValResults().forEach(info::setErrValResult);
        return info;
    }

    private static GeneralValResultInfo error(String errMsg) {
        GeneralValResultInfo info = new GeneralValResultInfo();
        info.setErrValResult(errMsg);
        return info;
    }
}
