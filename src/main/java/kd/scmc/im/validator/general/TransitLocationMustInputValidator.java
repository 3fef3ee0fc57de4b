/*
 * Adds one error per bill that lists the entry rows whose warehouse has location management
 * switched on but whose location field is empty.
 */
package kd.scmc.im.validator.general;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class TransitLocationMustInputValidator extends AbstractValidator {

    /**
     * Entry field names for warehouse and location; also looked up on the main entity type to get
     * display names for the message.
     */
    private String warehouseField;
    private String locationField;

    public TransitLocationMustInputValidator(String warehouse, String location) {
        this.warehouseField = warehouse;
        this.locationField = location;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("TransitLocationMustInputValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 仓库、货位校验
                checkLocation(dataEntity);
            }
        }
    }

    /**
     * 仓库启用货位的时候，货位必填。
     */
    private void checkLocation(ExtendedDataEntity entity) {
        DynamicObject invBill = entity.getDataEntity();
        DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");
        // If a field name is not found in the entity metadata, null is passed into the message in
        // place of its display name.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        IDataEntityProperty warehouseProperty = dataEntityType.findProperty(warehouseField);
        IDataEntityProperty locationProperty = dataEntityType.findProperty(locationField);
        Set<Integer> set = new HashSet<>();
        // seq is the 1-based position in billentry, counted for every row including skipped ones,
        // so reported numbers match row order; e.g. an empty location on the third row adds 3.
        int seq = 0;
        for (DynamicObject dym : col) {
            seq++;
            DynamicObject wh = dym.getDynamicObject(warehouseField);
            // Rows without a warehouse are not checked.
            if (wh != null) {
                boolean isOpenLocation = wh.getBoolean("isopenlocation");
                if (!isOpenLocation) {// 不是货位仓库，不需要录货位
                    continue;
                }
                DynamicObject loc = dym.getDynamicObject(locationField);
                if (CommonUtils.isNull(loc)) {
                    set.add(seq);
                }
            }
        }
        if (set.size() > 0) {
            String warehouseName = warehouseProperty == null ? null : warehouseProperty.getDisplayName().getLocaleValue();
            String locationName = locationProperty == null ? null : locationProperty.getDisplayName().getLocaleValue();
            // The set of row numbers and both display names fill the message for this error code,
            // and the error is added once for the whole bill.
            String tip = CommonUtils
                .getCodeErrorMessage(
                    new InvBillErrorCode().getCONFIRM_ENTRY_TRANS_LOACTION(), new Object[] {set, warehouseName,
                            locationName });
            addErrorMessage(entity, tip);
        }
    }

}
