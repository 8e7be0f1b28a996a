// Stand-in host: loads the records a list or a base data field shows.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ViewQuery {
    public static List<DynamicObject> load(String entity, List<QFilter> filters) {
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                fs.add(f);
            }
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, "id", fs.toArray(new QFilter[0]))));
    }

    public static DynamicObject find(String entity, Object pk) {
        return Values.isEmptyPk(pk) ? null : Store.find(entity, Values.normPk(pk));
    }

    public static String text(DynamicObject o, String prop) {
        if (o == null || !o.containsProperty(prop)) {
            return null;
        }
        Object v = o.get(prop);
        return v == null ? null : String.valueOf(v);
    }
}
