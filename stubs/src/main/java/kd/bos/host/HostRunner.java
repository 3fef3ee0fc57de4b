/*
 * Stand-in for the host platform (not the real one): the host runner. It loads the plug-in class a
 * scenario names, hands it the scenario's bills or import rows the way the host does, and prints
 * what comes back.
 */
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        System.out.print(run(args[0]));
    }

    /** Runs the scenario file and answers what the host prints. */
    public static String run(String scenarioFile) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(scenarioFile)), StandardCharsets.UTF_8);
        JSONObject scenario = JSON.parseObject(text, Feature.OrderedField);
        DataStore.clear();
        RequestContext.get().setUserId(scenario.getString("user"));
        RequestContext.get().setRequestId(null);
        if (scenario.containsKey("data")) {
            JsonRecords.loadData(scenario.getJSONObject("data"));
            DataStore.takeSaved(); // the scenario's own records are not what the run stored
        }
        JSONObject displayNames = scenario.getJSONObject("displayNames");
        if (displayNames != null) {
            displayNames.forEach((entity, fields) -> ((Map<?, ?>) fields).forEach((field, name) ->
                    DataStore.type(entity).addProperty((String) field).setDisplayName((String) name)));
        }
        String entity = scenario.getString("entity");
        Class<?> pluginClass = Class.forName(scenario.getString("plugin"));
        StringBuilder out = new StringBuilder();
        try {
            if (AbstractValidator.class.isAssignableFrom(pluginClass)) {
                validate((AbstractValidator) create(pluginClass, scenario.getJSONArray("args")), scenario, entity, out);
            } else if (BatchImportPlugin.class.isAssignableFrom(pluginClass)) {
                importRows((BatchImportPlugin) create(pluginClass, null), scenario, entity, out);
            } else {
                convert(pluginClass, bills(scenario, entity), out);
            }
        } catch (KDBizException e) {
            out.append("error: ").append(e.getMessage()).append('\n');
        }
        // every record the run stored, new or updated, of any entity
        for (DynamicObject record : DataStore.takeSaved()) {
            out.append("stored ").append(record.getDynamicObjectType().getName()).append(": ").append(JsonRecords.toJson(record)).append('\n');
        }
        return out.toString();
    }

    private static Object create(Class<?> pluginClass, JSONArray args) throws Exception {
        int n = args == null ? 0 : args.size();
        for (Constructor<?> c : pluginClass.getConstructors()) {
            if (c.getParameterCount() == n) {
                return c.newInstance(n == 0 ? new Object[0] : args.toArray());
            }
        }
        throw new IllegalArgumentException(pluginClass + " has no constructor of " + n + " arguments");
    }

    private static List<DynamicObject> bills(JSONObject scenario, String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object bill : scenario.getJSONArray("bills")) {
            // a bill may name its own entity (bills of several forms in one scenario)
            Object billEntity = ((JSONObject) bill).remove("entity");
            bills.add(JsonRecords.toObject(DataStore.type(billEntity == null ? entity : (String) billEntity), (JSONObject) bill));
        }
        return bills;
    }

    private static void validate(AbstractValidator validator, JSONObject scenario, String entity, StringBuilder out) {
        List<DynamicObject> bills = bills(scenario, entity);
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        List<String> before = new ArrayList<>();
        bills.forEach(bill -> before.add(JsonRecords.toJson(bill).toJSONString()));
        ValidateResult result = new ValidateResult();
        validator.preparePropertys();
        validator.initialize(entity, scenario.getString("operation"), scenario.getString("operationName"), dataEntities, result);
        validator.validate();
        for (int i = 0; i < dataEntities.length; i++) {
            out.append("bill ").append(bills.get(i).getString("billno")).append('\n');
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info.getDataEntityIndex() == i) {
                    out.append("  ").append(info).append('\n');
                }
            }
            // what the validator filled in or computed on the bill
            String after = JsonRecords.toJson(bills.get(i)).toJSONString();
            if (!after.equals(before.get(i))) {
                out.append("  changed: ").append(after).append('\n');
            }
        }
    }

    private static void importRows(BatchImportPlugin plugin, JSONObject scenario, String entity, StringBuilder out) {
        JSONObject options = scenario.getJSONObject("options");
        if (options != null) {
            plugin.getCtx().getOption().putAll(options);
        }
        List<ImportBillData> rows = new ArrayList<>();
        for (Object row : scenario.getJSONArray("rows")) {
            JSONObject json = (JSONObject) row;
            rows.add(new ImportBillData(json.getJSONObject("data"), json.getIntValue("startIndex")));
        }
        ImportLogger logger = new ImportLogger();
        try {
            for (ApiResult result : plugin.importData(entity, rows, logger)) {
                out.append("save: ").append(result == null ? "nothing saved" : result.getMessage()).append('\n');
            }
        } finally {
            logger.getLines().forEach(line -> out.append(line).append('\n'));
        }
        out.append("failed rows: ").append(logger.getFailedRows()).append('\n');
    }

    @SuppressWarnings("unchecked")
    private static void convert(Class<?> handleClass, List<DynamicObject> bills, StringBuilder out) throws Exception {
        Object handle = handleClass.getConstructor(List.class).newInstance(bills);
        for (String error : (List<String>) handleClass.getMethod("getErrorMsg").invoke(handle)) {
            out.append("error: ").append(error).append('\n');
        }
        for (DynamicObject bill : bills) {
            out.append("bill: ").append(JsonRecords.toJson(bill)).append('\n');
        }
    }
}
