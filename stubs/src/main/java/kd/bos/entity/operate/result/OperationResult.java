// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public boolean isShowMessage() { return showMessage; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<IOperateInfo> getAllErrorOrValidateInfo() { return allErrorInfo; }
    public void addErrorInfo(IOperateInfo info) { allErrorInfo.add(info); }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }

    @Override
    public String toString() { return "OperationResult[success=" + success + ", message=" + message + ", errors=" + allErrorInfo + "]"; }
}
