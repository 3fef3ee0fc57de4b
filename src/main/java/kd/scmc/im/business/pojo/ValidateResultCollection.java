/*
 * Groups validation results by bill id string in a hash map. A bill gets a new passing result the
 * first time it is used. Merging copies each message of the incoming result into the bill's result
 * through setErrValResult, so any one message fails the bill. A result with no messages leaves the
 * bill passing.
 */
package kd.scmc.im.business.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * 按单据id汇总的引入校验结果：同一单据的结果合并，全部通过才通过，错误信息依次追加
 */
public class ValidateResultCollection {

    private final Map<String, ValidateResult> results = new HashMap<>(16);

    /**
     * 合并一条结果到单据下；null 结果忽略
     */
    public void addValidateResult(String billId, ValidateResult result) {
        if (result == null) {
            return;
        }
        // Merging a result that has no messages still creates a passing entry for the bill.
        ValidateResult merged = results.computeIfAbsent(billId, k -> new ValidateResult());
        for (String errMsg : result.getValResults()) {
            merged.setErrValResult(errMsg);
        }
    }

    /**
     * 记录一条提示信息，单据校验不通过
     */
    public void addValidateInfo(String billId, String message) {
        results.computeIfAbsent(billId, k -> new ValidateResult()).setErrValResult(message);
    }

    /**
     * 单据的合并结果；未记录过结果的单据为通过
     */
    public ValidateResult getValidateResult(String billId) {
        // The default is created on each call and is not stored, so an unrecorded bill answers a
        // new passing result with no messages.
        return results.getOrDefault(billId, new ValidateResult());
    }
}
