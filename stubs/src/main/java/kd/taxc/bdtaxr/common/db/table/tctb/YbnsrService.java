// Small working replacement for the tax-base module's declaration-main lookup.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class YbnsrService {
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String skssqq, String skssqz, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("templatetype", "=", templateType));
        filters.add(new QFilter("skssqq", "=", toDate(skssqq)));
        filters.add(new QFilter("skssqz", "=", toDate(skssqz)));
        if (extra != null) {
            filters.add(extra);
        }
        return QueryServiceHelper.queryOne(mainTable, "id,billno,billstatus,org,skssqq,skssqz,templatetype,templateid",
                filters.toArray(new QFilter[0]));
    }

    public static Date toDate(String text) {
        try {
            return text == null || text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
