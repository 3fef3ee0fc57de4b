/*
 * Base import validator for inventory in/out bills. While entries are cached, it records the
 * master ids of the materials each inventory organization uses, including sub-entry materials. On
 * first request it turns that map into a per-org material map loaded through ImptDataSourceHelper.
 * Org and material field keys come from a BillFieldMapper chosen by getBillKey(), so each bill
 * type reads its own fields. Head F7 checking here is the organization check only.
 */
package kd.scmc.im.validator.improt.invbiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.validator.improt.AbstractBillImptValidator;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapper;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;

/**
 * @description 出入库单模板校验基类
 */
public class InvBillTplImptValidator extends AbstractBillImptValidator {

    /**
     * Inventory org id to the set of material master ids seen in cached entries; a Set, so
     * repeated materials are stored once.
     */
    protected Map<Long, Set<Long>> orgMaterialMapping = new HashMap<>(16);
    // 库存组织下可用物料
    protected Map<Long, Set<Long>> orgToMaterials;

    /**
     * @description 查询库存组织下可用的实物物料
     **/
    public Map<Long, Set<Long>> getOrgToMaterials() {
        // Loaded once and then reused, so only entries cached before the first call are reflected;
        // later additions to orgMaterialMapping are not picked up.
        if (orgToMaterials == null) {
            orgToMaterials = ImptDataSourceHelper.getOrgToMasterData(orgMaterialMapping);
        }
        return orgToMaterials;
    }


    @Override
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
        // Replaces any entry caching in the parent with the org-material collection only;
        // subclasses call super to keep it.
        cacheOrgMaterial(billObj, entryObj);
    }

    /**
     * @description 可用物料校验
     * @param billObj      业务单据
     * @param entryObj     单据分录
     * @param validateResults 校验结果集合
     * @return void
     **/
    @Deprecated
    protected void checkAvailableMaterial(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {

    }

    /**
     * @description 备注字段集校验
     * @param billObj         业务单据
     * @param billId          单据id
     * @param validateResults 校验结果集合
     * @return void
     **/
    protected void checkComment(DynamicObject billObj, String billId, ValidateResultCollection validateResults) {

        // The comment field is read as a String-to-String map, not as text.
        Map<String, String> commentData = (Map<String, String>) billObj.get("comment");
        if (commentData == null || commentData.isEmpty()) {
            return;
        }

        ValidateResult valCommRes = ImptValidateHelper.checkComment(commentData);
        // Only a failed helper result is recorded, so valid comments add nothing to the
        // collection.
        if (!valCommRes.getIsVaild()) {
            validateResults.addValidateResult(billId, valCommRes);
        }
    }


    private void cacheOrgMaterial(DynamicObject billObj, DynamicObject entryObj) {
        // Field keys depend on the bill type, so the same method serves bills whose org and
        // material fields are named differently.
        BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(getBillKey());
        DynamicObject org = billObj.getDynamicObject(billFieldMapper.getInvOrgKey());
        DynamicObject material = entryObj.getDynamicObject(billFieldMapper.getMaterialKey());

        // Entries without a material add nothing, not even an empty set for the org.
        if (material == null) {
            return;
        }

        Long orgId = org.getLong("id");
        // The master id is stored rather than the material's own id, so versions sharing a master
        // collapse into one entry.
        Long materialId = material.getLong("masterid.id");
        if (!orgMaterialMapping.containsKey(orgId)) {
            orgMaterialMapping.put(orgId, new HashSet<>());
        }
        orgMaterialMapping.get(orgId).add(materialId);

        // The sub-entry material is filed under the same head org as the main material. This
        // happens only when the mapper reports a sub entry and also supplies its field mapper.
        if (billFieldMapper.hasSubEntry() && billFieldMapper.getSubEntryBillFiledMapper() != null) {
            DynamicObject subMaterial = entryObj.getDynamicObject(billFieldMapper.getSubEntryBillFiledMapper().getMaterialKey());
            Long subMaterialId = subMaterial.getLong("masterid.id");
            orgMaterialMapping.get(orgId).add(subMaterialId);
        }
    }

    /**
     * Does not call super.checkF7, so head F7 validation at this level is the organization check
     * alone.
     */
    @Override
    protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
        // 组织校验
        checkOrg(billObj, validateResults);
    }

    @Override
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        super.checkEntryF7(billObj, entryObj, validateResults);
    }

}
