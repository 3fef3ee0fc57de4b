/*
 * Joins the recorded error messages of a validation result into one string, separated by
 * full-width semicolons.
 */
package kd.scmc.im.business.pojo;

/**
 * 引入校验结果（单条提示）：与ValidateResult同一规则，提示信息合为一句
 */
public class GeneralValResultInfo extends ValidateResult {

    /**
     * 校验不通过时的提示信息
     */
    public String getValResult() {
        return String.join("；", getValResults());
    }
}
