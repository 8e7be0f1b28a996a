// Stand-in for the host platform's operation error record.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private String level;

    public OperateErrorInfo(String message, String level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getPkValue() { return pkValue; }

    @Override
    public String toString() { return message; }
}
