// Stand-in for the host platform's operation runner entry point.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Ops;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Ops.run(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject o = Store.find(entityNumber, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        return Ops.run(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }
}
