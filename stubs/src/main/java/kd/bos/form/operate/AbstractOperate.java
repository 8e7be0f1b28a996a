// Stand-in for the host platform's form-side operation.
package kd.bos.form.operate;

public class AbstractOperate {
    private String operateKey;
    private String operateType;
    private String entityId;

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getOperateType() { return operateType; }
    public void setOperateType(String operateType) { this.operateType = operateType; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
}
