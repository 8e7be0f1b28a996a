// Stand-in for the host platform's item of an operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private String operationName;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public String getOperationName() { return operationName; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
}
