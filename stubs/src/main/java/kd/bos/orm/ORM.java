// Stand-in for the host platform's object-relational access: aggregates over the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import standin.StoreQuery;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** One row of aggregate values, e.g. "sum(x)", over the records passing the filters. */
    public Object[] aggregate(String algoKey, String entityName, String[] selectFields, QFilter[] filters) {
        List<Object[]> rows = StoreQuery.rows(entityName, String.join(",", selectFields), filters, null, 1, new ArrayList<>());
        return rows.isEmpty() ? new Object[0] : rows.get(0);
    }
}
