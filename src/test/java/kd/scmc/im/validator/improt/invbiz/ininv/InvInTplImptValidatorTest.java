/*
 * Tests the template import validator for im_otherinbill through a full example run and by calling
 * checkInvschemes and checkBizType directly on records built from inline JSON. The direct tests
 * clear the DataStore first and read each bill's messages from a ValidateResultCollection keyed by
 * the bill id as a string.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.JsonRecords;
import kd.scmc.im.business.pojo.ValidateResultCollection;

class InvInTplImptValidatorTest {

    @Test
    void checksOrgAndCommentOfEveryBill() throws Exception {
        String out = HostRunner.run("examples/invintpl-import.json");
        // QTRK-103 has no org: it gets only the org error, its over-long comment is not checked.
        assertEquals("bill QTRK-101\n"
                + "bill QTRK-102\n"
                + "  Error: 编码为ORG02的组织不是库存组织。\n"
                + "  Error: 备注不能超过255个字符。\n"
                + "bill QTRK-103\n"
                + "  Error: 库存组织不能为空。\n", out);
    }

    @Test
    void schemeWithoutBizTypeNamesTheScheme() {
        DataStore.clear();
        // After the clear, the scheme is known only by the number on the bill, so the message has
        // to quote IS01 from there.
        DynamicObject bill = bill("{\"id\": 1, \"invscheme\": {\"number\": \"IS01\"}}");
        ValidateResultCollection results = new ValidateResultCollection();
        new InvInTplImptValidator().checkInvschemes(bill, results);
        assertEquals(List.of("编码为IS01的库存事务与单据的业务类型不匹配或禁用。"), results.getValidateResult("1").getValResults());
    }

    @Test
    void bizTypeMustBeOneOfTheBillType() {
        DataStore.clear();
        // Bill type 61 lists only biz type 9003 (number 010) in its biztypeentry; 9001 (number
        // 310) exists but is not listed.
        JsonRecords.loadData(JSON.parseObject("{\"bos_billtype\": [{\"id\": 61, \"number\": \"QTRK-BT\", \"billformid\": \"im_otherinbill\","
                + " \"biztypeentry\": [{\"biztype\": {\"entity\": \"bd_biztype\", \"id\": 9003}}]}],"
                + " \"bd_biztype\": [{\"id\": 9003, \"number\": \"010\"}, {\"id\": 9001, \"number\": \"310\"}]}"));
        ValidateResultCollection results = new ValidateResultCollection();
        InvInTplImptValidator validator = new InvInTplImptValidator();
        // Bill 1 uses the listed biz type, bill 2 the unlisted 310, and bill 3 has no bill type,
        // which must give the empty-bill-type error rather than a biz-type one.
        validator.checkBizType(bill("{\"id\": 1, \"billtype\": {\"entity\": \"bos_billtype\", \"id\": 61}, \"biztype\": {\"entity\": \"bd_biztype\", \"id\": 9003}}"), results);
        validator.checkBizType(bill("{\"id\": 2, \"billtype\": {\"entity\": \"bos_billtype\", \"id\": 61}, \"biztype\": {\"entity\": \"bd_biztype\", \"id\": 9001}}"), results);
        validator.checkBizType(bill("{\"id\": 3, \"biztype\": {\"entity\": \"bd_biztype\", \"id\": 9003}}"), results);
        assertEquals(List.of(), results.getValidateResult("1").getValResults());
        assertEquals(List.of("编码为310的业务类型不是单据类型QTRK-BT可用的业务类型。"), results.getValidateResult("2").getValResults());
        assertEquals(List.of("单据类型不能为空。"), results.getValidateResult("3").getValResults());
    }

    /**
     * Builds an im_otherinbill record from JSON with the type the DataStore holds for that entity.
     */
    private static DynamicObject bill(String json) {
        return JsonRecords.toObject(DataStore.type("im_otherinbill"), JSON.parseObject(json));
    }
}
