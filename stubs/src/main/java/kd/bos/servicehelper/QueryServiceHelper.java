// Stand-in for the host platform's query service, reading the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataSets;
import standin.StoreQuery;
import standin.Values;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StoreQuery.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return StoreQuery.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !StoreQuery.records(entityName, filters, null, 1).isEmpty();
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : StoreQuery.records(entityName, filters, orderBys, top)) {
            out.add(Values.normPk(o.getPkValue()));
        }
        return (List<T>) out;
    }

    public static <T> List<T> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = StoreQuery.rows(entityName, selectFields, filters, orderBys, top, names);
        return DataSets.of(names.toArray(new String[0]), rows);
    }
}
