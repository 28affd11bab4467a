package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: a check that an operation runs over its bills before it
 * changes anything. Its messages (addMessage included) take their bill out of the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void setContext(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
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


    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addInfo(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addInfo(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addInfo(dataEntity, message, ErrorLevel.Error);
    }

    private void addInfo(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo(getClass().getName(), dataEntity.getBillPkId(),
                dataEntity.getDataEntityIndex(), 0, null, dataEntity.getBillNo(), message, level));
    }
}
