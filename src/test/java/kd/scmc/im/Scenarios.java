package kd.scmc.im;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.JsonRecords;

/** Runs an example scenario, edited first where a test needs a variant. */
public final class Scenarios {

    private Scenarios() {
    }

    public static JSONObject load(String file) throws Exception {
        // OrderedField keeps key order, so the written temp file lists fields in the same order as
        // the example.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** What the host runner prints for the edited scenario (written to a temp file, deleted afterwards). */
    public static String print(String file, Consumer<JSONObject> edit) throws Exception {
        JSONObject scenario = load(file);
        edit.accept(scenario);
        Path tmp = Files.createTempFile("scenario", ".json");
        Files.write(tmp, scenario.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The temp file is deleted even when the run throws.
        try {
            return HostRunner.run(tmp.toString());
        } finally {
            Files.delete(tmp);
        }
    }

    /**
     * Adds the organization ORG02 (id 2), the material M001 (id 1) usable there and its operator
     * group G03 (id 3) holding the given operator (entry id 31).
     */
    public static void addSecondOrg(JSONObject data, String operator) {
        // Expects data to already hold bos_org and bd_operatorgroup arrays.
        // bd_materialinventoryinfo is created if it is absent.
        data.getJSONArray("bos_org").add(JSON.parse("{\"id\": 2, \"number\": \"ORG02\", \"name\": \"二分厂\"}"));
        ((JSONArray) data.computeIfAbsent("bd_materialinventoryinfo", key -> new JSONArray())).add(JSON.parse("{\"id\": 103,"
                + " \"masterid\": {\"entity\": \"bd_material\", \"id\": 1}, \"createorg\": {\"entity\": \"bos_org\", \"id\": 2}, \"enable\": \"1\", \"status\": \"C\"}"));
        data.getJSONArray("bd_operatorgroup").add(JSON.parse("{\"id\": 3, \"number\": \"G03\", \"createorg\": {\"entity\": \"bos_org\", \"id\": 2},"
                + " \"entryentity\": [{\"id\": 31, \"operatornumber\": \"" + operator + "\"}]}"));
    }

    /** The printed messages alone, without the lines showing what a validator changed on a bill. */
    public static String messages(String out) {
        // Multiline mode removes each whole line that starts with two spaces and "changed:",
        // including its newline.
        return out.replaceAll("(?m)^  changed: .*\n", "");
    }

    /** Validates the scenario's bills with the given validator and answers the bills afterwards. */
    public static List<DynamicObject> validate(AbstractValidator validator, String file) throws Exception {
        // The no-op edit validates the file unchanged.
        return validate(validator, file, scenario -> { });
    }

    /** Validates the edited scenario's bills with the given validator and answers the bills afterwards. */
    public static List<DynamicObject> validate(AbstractValidator validator, String file, Consumer<JSONObject> edit) throws Exception {
        JSONObject scenario = load(file);
        edit.accept(scenario);
        // Clears the store first so records from earlier tests cannot leak into this run.
        DataStore.clear();
        JsonRecords.loadData(scenario.getJSONObject("data"));
        String entity = scenario.getString("entity");
        List<DynamicObject> bills = new ArrayList<>();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[scenario.getJSONArray("bills").size()];
        for (int i = 0; i < dataEntities.length; i++) {
            // Each bill uses the entity type named in the scenario, and its list index becomes the
            // data entity index.
            bills.add(JsonRecords.toObject(DataStore.type(entity), scenario.getJSONArray("bills").getJSONObject(i)));
            dataEntities[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        // This is the platform's ValidateResult, not the pojo of the same name. A fresh one
        // receives the errors for operation save.
        validator.initialize(entity, "save", "保存", dataEntities, new ValidateResult());
        validator.validate();
        // Returns the same objects the validator saw, so tests can read values it set on them.
        return bills;
    }
}
