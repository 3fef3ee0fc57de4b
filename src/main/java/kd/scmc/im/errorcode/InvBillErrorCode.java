/*
 * Builds inventory bill error codes whose messages are loaded through ResManager from the
 * scmc-im-opplugin resources. Each getter creates a new ErrorCode on every call.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

    /**
     * 仓库启用货位时货位必录；参数：行号、仓库字段名、货位字段名
     */
    public ErrorCode getCONFIRM_ENTRY_TRANS_LOACTION() {
        // The message has three %s placeholders, filled in order with the row number, the
        // warehouse field name and the location field name, for example through
        // CommonUtils.getCodeErrorMessage.
        return new ErrorCode("im.CONFIRM_ENTRY_TRANS_LOACTION",
                ResManager.loadKDString("第%s行：%s启用了货位管理，%s必须录入。", "InvBillErrorCode_0", "scmc-im-opplugin"));
    }

    /**
     * 金额超出最大值
     */
    public ErrorCode getERROR_MAX_AMOUNT() {
        return new ErrorCode("im.ERROR_MAX_AMOUNT",
                ResManager.loadKDString("金额超出最大值，请修改数量或单价。", "InvBillErrorCode_1", "scmc-im-opplugin"));
    }

    /**
     * 物料基本单位不存在
     */
    public ErrorCode getERROR_MATERIAL_BASEUNIT() {
        return new ErrorCode("im.ERROR_MATERIAL_BASEUNIT",
                ResManager.loadKDString("物料的基本单位不存在。", "InvBillErrorCode_2", "scmc-im-opplugin"));
    }
}
