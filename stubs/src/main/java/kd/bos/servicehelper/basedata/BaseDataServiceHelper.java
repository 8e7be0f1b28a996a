// Stand-in for the host platform's base data control helper: visible to an org when no create/use org is named or that org is.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;
import standin.Values;

public class BaseDataServiceHelper {
    private static final String[] ORG_FIELDS = {"createorg", "useorg", "org"};

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (visible(o, orgId)) {
                ids.add(o.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter[] filters = filter == null ? new QFilter[]{getBaseDataFilter(entity, orgId)}
                : new QFilter[]{getBaseDataFilter(entity, orgId), filter};
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /**
     * Only the record's createorg, useorg and org fields decide visibility here, whereas the
     * platform's helper applies the entity's base data control strategy.
     */
    private static boolean visible(DynamicObject o, Long orgId) {
        boolean named = false;
        for (String f : ORG_FIELDS) {
            Object v = o.get(f);
            if (Values.isEmptyPk(v)) {
                continue;
            }
            named = true;
            if (orgId != null && Values.eq(orgId, v)) {
                return true;
            }
        }
        return !named;
    }
}
