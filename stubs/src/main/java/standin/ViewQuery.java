// Stand-in host: loads the records a list or a base data field shows.
package standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ViewQuery {
    /** The stored records that pass the filters (null filters are passed over). */
    public static List<DynamicObject> load(String entity, List<QFilter> filters) {
        return StoreQuery.records(entity, filters.toArray(new QFilter[0]), null, 0);
    }

    public static DynamicObject find(String entity, Object pk) {
        return Values.isEmptyPk(pk) ? null : Store.find(entity, pk);
    }

    public static String text(DynamicObject o, String prop) {
        if (o == null || !o.containsProperty(prop)) {
            return null;
        }
        Object v = o.get(prop);
        return v == null ? null : String.valueOf(v);
    }
}
