/*
 * Extends the bill template import so that the stock keeper column (operator) and the keeper group
 * column (operatorgroup) are cached and matched. Operator data is cached before the parent's own
 * caching. Matching runs after the parent's pre-import step, using localized captions for the two
 * columns.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 库存单据模板导入：库管员和库管组的匹配
 */
public class InvBillTplImportOp extends BillTplImportOp {

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Both arrays hold one field each, so one operator field is paired with one group field.
        this.cacheBizOperatorData(rowdatas, new String[] {"operator"}, new String[] {"operatorgroup"});
        super.cacheBaseData(rowdatas, logger);
    }

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        String manageName = ResManager.loadKDString("库管员", "ManageName", "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "ManageGroupName", "scmc-im-opplugin");
        this.update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }
}
