/*
 * Reports errors on adjustment bills whose business type is the other-adjustment type. Each
 * before-conversion entry may have at most one converted row, and that row must differ from its
 * entry in at least one of six fields. validate picks out the bills by business type, and
 * validateByOtherAdjust checks each entry in turn.
 */
package kd.scmc.im.validator.adjustbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.business.helper.AdjustBillSubmitHelper;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 调整单，其他调整业务类型下转换前后分录的校验
 *
 */
public class AdjustConfigCodeTrackNumValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			// Bills with no business type set are not checked.
			DynamicObject bizType = entity.getDataEntity().getDynamicObject("biztype");
			if (bizType != null) {
				Long bizTypeId = (Long) bizType.getPkValue();
				if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
					// 非批次转换
					validateByOtherAdjust(entity);
				}
			}
		}
	}

	/**
	 * @描述: 非批次转换规则校验，转换后分录不允许有多条；同一行的转换前后辅助属性、生产日期、到期日期、项目号、配置号、跟踪号，必须至少有一个不相等
	 * @参数: [entity]
	 * @返回值: void
	 */

	private void validateByOtherAdjust(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
			// Row numbers in the messages are the 1-based position i + 1, so the third entry is
			// reported as row 3.
			if (afterEntrys.size() > 1) {
				//非批次转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条。
				addMessage(entity, IMStringUtils.append(
						ResManager.loadKDString(
								"非批次转换，物料转换转换前行号为",
								"AdjustBillSubmitValidator_6", "scmc-im-opplugin"),
						(i + 1),
						ResManager.loadKDString("的分录，转换后分录不允许有多条。",
								"AdjustBillSubmitValidator_7", "scmc-im-opplugin")), ErrorLevel.Error);
			} else {
				// With zero converted rows this loop does nothing, so an entry with no converted
				// row raises no message; with exactly one, AdjustBillSubmitHelper.hasChange
				// compares the listed fields between the entry and that row.
				for (DynamicObject afterEntry : afterEntrys) {
					boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, new String[]{"auxpty", "producedate", "expirydate", "project", "configuredcode", "tracknumber"});
					if (!hasChange) {
						addMessage(entity, IMStringUtils.append(
								ResManager.loadKDString("转换前行号为",
										"AdjustBillSubmitValidator_2", "scmc-im-opplugin"),
								(i + 1),
								ResManager.loadKDString(
										"分录的辅助属性、生产日期、到期日期、项目号、配置号、跟踪号全部相同，请修改",
										"AdjustBillSubmitValidator_12", "scmc-im-opplugin")), ErrorLevel.Error);
					}
				}
			}
		}
	}

}
