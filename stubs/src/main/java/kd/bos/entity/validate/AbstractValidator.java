// Stand-in for the host platform's operation validator base.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public void setOption(OperateOption option) { this.option = option; }
    public void setValidateResult(ValidateResult validateResult) { this.validateResult = validateResult; }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) { add(dataEntity, message, ErrorLevel.Error); }
    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) { add(dataEntity, message, ErrorLevel.FatalError); }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = dataEntity == null || dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
        validateResult.addErrorInfo(new OperateErrorInfo(message, level.name(), pk));
    }
}
