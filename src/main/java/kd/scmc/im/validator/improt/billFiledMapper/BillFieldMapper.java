/*
 * Holds the field names used to find the inventory organization on a bill and the material on an
 * entry. It can chain a second mapper for a sub-entry level. All three fields are final and set
 * once in the constructor.
 */
package kd.scmc.im.validator.improt.billFiledMapper;

/**
 * 单据字段映射：单据上库存组织、分录上物料的字段名，及子分录的映射
 */
public class BillFieldMapper {

    private final String invOrgKey;

    private final String materialKey;

    private final BillFieldMapper subEntryBillFiledMapper;

    public BillFieldMapper(String invOrgKey, String materialKey, BillFieldMapper subEntryBillFiledMapper) {
        this.invOrgKey = invOrgKey;
        this.materialKey = materialKey;
        this.subEntryBillFiledMapper = subEntryBillFiledMapper;
    }

    public String getInvOrgKey() {
        return invOrgKey;
    }

    public String getMaterialKey() {
        return materialKey;
    }

    /**
     * 是否有子分录
     */
    public boolean hasSubEntry() {
        // A null sub-entry mapper means the bill has no sub-entry level.
        return subEntryBillFiledMapper != null;
    }

    public BillFieldMapper getSubEntryBillFiledMapper() {
        return subEntryBillFiledMapper;
    }
}
