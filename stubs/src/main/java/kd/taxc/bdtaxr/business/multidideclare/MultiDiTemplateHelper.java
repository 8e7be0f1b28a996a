// Small working replacement for the tax-base module's declaration template lookup (reads bdtaxr_template_main from the store).
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class MultiDiTemplateHelper {
    public static final String TEMPLATE_ENTITY = "bdtaxr_template_main";

    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgId, Date start, Date end) {
        for (DynamicObject t : Store.all(TEMPLATE_ENTITY)) {
            if (templateType == null || !templateType.equalsIgnoreCase(t.getString("templatetype"))) {
                continue;
            }
            if (t.getLong("model") != 0 && modelId != null && t.getLong("model") != modelId) {
                continue;
            }
            if (t.getLong("org") != 0 && orgId != null && !String.valueOf(t.getLong("org")).equals(orgId)) {
                continue;
            }
            Date s = t.getDate("startdate");
            Date e = t.getDate("enddate");
            if ((s != null && start != null && s.after(start)) || (e != null && end != null && e.before(end))) {
                continue;
            }
            return t;
        }
        return null;
    }
}
