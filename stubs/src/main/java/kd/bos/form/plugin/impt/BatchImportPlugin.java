/* Stand-in for the host platform (not the real one): the base of import plug-ins, as the host's batch import drives them. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.DataStore;
import kd.bos.host.JsonRecords;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx = new ImportContext();
    private String billFormId;

    /** The host runs one import: beforeSave, then save per batch; what each save answers is returned. */
    public List<ApiResult> importData(String billFormId, List<ImportBillData> rows, ImportLogger logger) {
        this.billFormId = billFormId;
        beforeSave(rows, logger);
        int size = isForceBatch() ? getBatchImportSize() : Math.max(rows.size(), 1);
        List<ApiResult> results = new ArrayList<>();
        for (int from = 0; from < rows.size(); from += size) {
            results.add(save(new ArrayList<>(rows.subList(from, Math.min(from + size, rows.size()))), logger));
        }
        return results;
    }

    public ImportContext getCtx() {
        return ctx;
    }

    public String getBillFormId() {
        return billFormId;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Keeps each remaining row's data as a saved bill of the form; an update import ("override")
     * writes it onto the stored bill with the same billno instead.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        boolean update = "override".equals(ctx.getOption().get("importtype"));
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = JsonRecords.toObject(DataStore.type(billFormId), row.getData());
            DynamicObject stored = update ? BusinessDataServiceHelper.loadSingleFromCache(billFormId,
                    new QFilter("billno", "=", bill.get("billno")).toArray()) : null;
            if (stored != null) {
                stored.getValues().putAll(bill.getValues());
                bill = stored;
            }
            DataStore.save(billFormId, bill);
        }
        return new ApiResult("saved " + rowdatas.size());
    }
}
