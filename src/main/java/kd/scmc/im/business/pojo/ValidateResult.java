/*
 * Collects import validation messages for one bill. A new result passes and holds no messages.
 * Each recorded message marks it failed, and nothing sets it back to passing.
 */
package kd.scmc.im.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 引入校验结果：新建时校验通过且无提示，记录一条错误即为不通过
 */
public class ValidateResult {

    private boolean isVaild = true;

    /**
     * Messages stay in the order they were recorded, and duplicates are kept.
     */
    private final List<String> valResults = new ArrayList<>();

    /**
     * 校验是否通过
     */
    public boolean getIsVaild() {
        return isVaild;
    }

    /**
     * 记录一条错误信息，校验不通过
     */
    public void setErrValResult(String errMsg) {
        this.isVaild = false;
        this.valResults.add(errMsg);
    }

    /**
     * 全部错误信息，按记录顺序
     */
    public List<String> getValResults() {
        return valResults;
    }

    @Override
    public String toString() {
        return "ValidateResult{isVaild=" + isVaild + ", valResults=" + valResults + "}";
    }
}
