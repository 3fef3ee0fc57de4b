/*
 * Imports count schemes with the standard batch-import behaviour, because beforeSave and save only
 * delegate to BatchImportPlugin without changing the rows.
 */
package kd.scmc.im.opplugin.importop.count;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 盘点方案引入转化插件
 */
public class InvCountSchemeImportOp extends BatchImportPlugin  {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas,logger);
    }
}
