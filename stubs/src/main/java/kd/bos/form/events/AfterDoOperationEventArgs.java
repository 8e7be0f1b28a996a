// Stand-in for the host platform's after-operation event arguments.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult,
            ListSelectedRowCollection listSelectedData) {
        this(source, operateKey, operationResult);
        if (listSelectedData != null) {
            this.listSelectedData = listSelectedData;
        }
    }

    public String getOperateKey() { return operateKey; }
    public OperationResult getOperationResult() { return operationResult; }
}
