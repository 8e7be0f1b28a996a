// Stand-in for the host platform's delete service, removing records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.StoreQuery;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : StoreQuery.records(entityName, filters, null, -1)) {
            n += Store.delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
