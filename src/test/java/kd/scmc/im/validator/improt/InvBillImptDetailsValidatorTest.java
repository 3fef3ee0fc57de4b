/*
 * Tests the import details validator in three ways. One test compares the messages of a stored
 * transfer-out scenario. A second calls the validator directly on bills it builds itself, to
 * inspect the fields the validator fills or clears. A third runs an inline purchase-in scenario in
 * which each bill fails one check. The direct test repeats the setup by hand: it clears the data
 * store, sets the user, loads reference data, converts each bill to a typed object, then
 * initialises and validates.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.JsonRecords;
import kd.scmc.im.Scenarios;

class InvBillImptDetailsValidatorTest {

    /**
     * The stored-scenario test and the direct test share this path, so the expected dates below
     * depend on its bills.
     */
    private static final String EXAMPLE = "examples/inv-bill-impt-details-validator.json";

    @Test
    void example() throws Exception {
        assertEquals("bill DBCK-001\n"
                + "bill DBCK-002\n  Error: 生产日期不能大于到期日期。\n"
                + "bill DBCK-003\n  Error: 计量单位不是物料的基本单位或固定换算单位。\n"
                + "bill DBCK-004\n  Error: 编码为120的库存状态已禁用。\n"
                + "bill DBCK-005\n  Error: 编码为WH03的仓库不是库存组织ORG01下已初始化的仓库。\n",
                Scenarios.messages(HostRunner.run(EXAMPLE)));
    }

    /** 保质期：相互计算时由生产日期正推（到期日为满期前一天），按到期日计算时倒推；未启用批号的批号清空 */
    @Test
    void computesMissingDatesAndClearsLot() throws Exception {
        // Reads and parses the scenario JSON directly instead of handing it to HostRunner.
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(EXAMPLE)));
        // DataStore is cleared through a static call, so records from earlier runs are dropped
        // before this scenario loads.
        DataStore.clear();
        RequestContext.get().setUserId(scenario.getString("user"));
        // Loads the reference records under their entity keys so that the bills' references can
        // resolve.
        JsonRecords.loadData(scenario.getJSONObject("data"));
        List<ExtendedDataEntity> bills = new ArrayList<>();
        for (Object bill : scenario.getJSONArray("bills")) {
            // Each bill becomes a typed im_transoutbill object; the second argument, bills.size(),
            // is its index in the array.
            bills.add(new ExtendedDataEntity(JsonRecords.toObject(DataStore.type("im_transoutbill"), (JSONObject) bill), bills.size()));
        }
        // The validator is built here rather than by the host, so the entries it edits stay
        // reachable afterwards.
        InvBillImptDetailsValidator validator = new InvBillImptDetailsValidator();
        // The ValidateResult is created here and never read; this test checks only the changed
        // entries.
        validator.initialize("im_transoutbill", "save", "保存", bills.toArray(new ExtendedDataEntity[0]), new ValidateResult());
        // validate edits the entries in place, and the rows read below are the same objects that
        // were passed in.
        validator.validate();
        List<DynamicObject> rows = bills.get(0).getDataEntity().getDynamicObjectCollection("billentry");
        // The expiry date 2024-07-30 is derived forward from the production date, and lot LOT-A
        // stays.
        assertEquals("2024-07-30", rows.get(0).getString("expirydate"));
        assertEquals("LOT-A", rows.get(0).getString("lotnumber"));
        // Here the production date is derived backward from the expiry date.
        assertEquals("2024-05-31", rows.get(1).getString("producedate"));
        // The cleared lot reads back as an empty string.
        assertEquals("", rows.get(1).getString("lotnumber"));
        // The third bill's first entry also gets a derived production date.
        assertEquals("2024-07-01", bills.get(2).getDataEntity().getDynamicObjectCollection("billentry").get(0).getString("producedate"));
    }

    /** 逐单的批量校验：货主可为需求组织的核算主体、库存事务、无权限组织的仓库、仓位、辅助属性值、批号长度 */
    @Test
    void purchaseInChecks(@TempDir Path dir) throws Exception {
        // ORG01's company is COMP01 and REQ01's is COMP02, and the user holds im_purinbill
        // permission only for ORG01. M01's inventory info enables lots, while M02 requires
        // auxiliary property COLOR. WH01 opens locations, lists only L01, and is set up only under
        // ORG01. IS01 and IS02 are bound to business types 9001 and 9002 respectively.
        String scenario = """
                {"plugin": "kd.scmc.im.validator.improt.InvBillImptDetailsValidator", "entity": "im_purinbill", "operation": "save", "operationName": "保存", "user": "1",
                 "data": {
                  "bos_org": [{"id": 1001, "number": "ORG01", "orgfunctions": "05", "company": {"entity": "bos_org", "id": 1901}},
                              {"id": 1003, "number": "ORG03", "orgfunctions": "05"},
                              {"id": 2001, "number": "REQ01", "orgfunctions": "01", "company": {"entity": "bos_org", "id": 1902}},
                              {"id": 1901, "number": "COMP01"}, {"id": 1902, "number": "COMP02"}],
                  "perm_userformorg": [{"id": 1, "user": "1", "entity": "im_purinbill", "app": "im", "org": {"entity": "bos_org", "id": 1001}}],
                  "bd_auxproperty": [{"id": 5501, "number": "COLOR", "flexfield": "f0001"}],
                  "bd_material": [{"id": 5001, "number": "M01", "baseunit": {"entity": "bd_measureunits", "id": 6001}},
                                  {"id": 5002, "number": "M02", "isuseauxpty": true, "baseunit": {"entity": "bd_measureunits", "id": 6001}, "auxptyentry": [{"auxpty": {"entity": "bd_auxproperty", "id": 5501}}]}],
                  "bd_materialinventoryinfo": [{"id": 5101, "masterid": {"entity": "bd_material", "id": 5001}, "enablelot": true},
                                               {"id": 5102, "masterid": {"entity": "bd_material", "id": 5002}}],
                  "bd_location": [{"id": 7101, "number": "L01"}, {"id": 7102, "number": "L02"}],
                  "bd_warehouse": [{"id": 7001, "number": "WH01", "enable": "1", "status": "C", "isopenlocation": true, "entryentity": [{"location": {"entity": "bd_location", "id": 7101}}]}],
                  "im_warehousesetup": [{"id": 1, "org": {"entity": "bos_org", "id": 1001}, "warehouse": {"entity": "bd_warehouse", "id": 7001}}],
                  "im_invscheme": [{"id": 8001, "number": "IS01", "enable": "1", "transceiver": "0", "bizbillentry": [{"billform": "im_purinbill", "biztype": {"id": 9001}}]},
                                   {"id": 8002, "number": "IS02", "enable": "1", "transceiver": "0", "bizbillentry": [{"billform": "im_purinbill", "biztype": {"id": 9002}}]}]},
                 "bills": [
                  {"id": 1, "billno": "P1", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8001},
                   "billentry": [{"material": {"entity": "bd_materialinventoryinfo", "id": 5101}, "lotnumber": "L1", "unit": {"id": 6001}, "ownertype": "bos_org", "owner": {"entity": "bos_org", "id": 1902},
                                  "entryreqorg": {"entity": "bos_org", "id": 2001}, "warehouse": {"entity": "bd_warehouse", "id": 7001}, "location": {"entity": "bd_location", "id": 7101}}]},
                  {"id": 2, "billno": "P2", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8001},
                   "billentry": [{"material": {"entity": "bd_materialinventoryinfo", "id": 5101}, "lotnumber": "L1", "unit": {"id": 6001}, "ownertype": "bos_org", "owner": {"entity": "bos_org", "id": 1003},
                                  "entryreqorg": {"entity": "bos_org", "id": 2001}}]},
                  {"id": 3, "billno": "P3", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "billentry": []},
                  {"id": 4, "billno": "P4", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8002}, "billentry": []},
                  {"id": 5, "billno": "P5", "billcretype": "1", "org": {"entity": "bos_org", "id": 1003}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8001},
                   "billentry": [{"material": {"entity": "bd_materialinventoryinfo", "id": 5101}, "lotnumber": "L1", "unit": {"id": 6001}, "warehouse": {"entity": "bd_warehouse", "id": 7001}}]},
                  {"id": 6, "billno": "P6", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8001},
                   "billentry": [{"material": {"entity": "bd_materialinventoryinfo", "id": 5101}, "lotnumber": "L1", "unit": {"id": 6001}, "warehouse": {"entity": "bd_warehouse", "id": 7001}, "location": {"entity": "bd_location", "id": 7102}}]},
                  {"id": 7, "billno": "P7", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8001},
                   "billentry": [{"material": {"entity": "bd_materialinventoryinfo", "id": 5102}, "auxpty": {"value": "{}"}, "unit": {"id": 6001}}]},
                  {"id": 8, "billno": "P8", "billcretype": "1", "org": {"entity": "bos_org", "id": 1001}, "biztype": {"id": 9001}, "invscheme": {"entity": "im_invscheme", "id": 8001},
                   "billentry": [{"material": {"entity": "bd_materialinventoryinfo", "id": 5101}, "lotnumber": "123456789012345678901234567890123456789012345678901", "unit": {"id": 6001}}]}]}
                """;
        // Writes the scenario into the temp directory JUnit injects for this method.
        Path file = Files.writeString(dir.resolve("scenario.json"), scenario);
        // P1 passes because owner 1902 is REQ01's company, while P2's owner ORG03 is neither
        // company. P3 has no invscheme, and P4's IS02 is bound to business type 9002, not 9001. P5
        // uses WH01 under ORG03, which has no setup for it. P6's L02 is not among WH01's
        // locations. P7's auxpty value {} leaves COLOR empty. P8's lot number has 51 characters.
        assertEquals("bill P1\n"
                + "bill P2\n  Error: 库存组织ORG01和需求组织REQ01下不存在编码为ORG03的核算组织类型货主。\n"
                + "bill P3\n  Error: 库存事务不能为空。\n"
                + "bill P4\n  Error: 编码为IS02的库存事务与单据的业务类型不匹配或禁用。\n"
                + "bill P5\n  Error: 编码为WH01的仓库不是库存组织ORG03下已初始化的仓库。\n"
                + "bill P6\n  Error: 编码为L02的仓位不是仓库WH01下的仓位。\n"
                + "bill P7\n  Error: 编码为M02的物料辅助属性COLOR没有填写值。\n"
                + "bill P8\n  Error: 批号不能超过50个字符。\n",
                Scenarios.messages(HostRunner.run(file.toString())));
    }
}
