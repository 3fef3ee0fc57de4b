/* Stand-in for the host platform (not the real one): the base of operation validators, as the host drives them. */
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.host.DataStore;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private String operationName;
    private ValidateContext validateContext;
    private ValidateResult validateResult = new ValidateResult();

    /** The host hands the validator its bills and operation, with the result earlier validators filled. */
    public void initialize(String entityKey, String operateKey, String operationName,
                           ExtendedDataEntity[] dataEntities, ValidateResult validateResult) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.dataEntities = dataEntities;
        this.validateResult = validateResult;
        this.validateContext = new ValidateContext(DataStore.type(entityKey));
    }

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(entity.getDataEntityIndex(), message, level));
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }
}
