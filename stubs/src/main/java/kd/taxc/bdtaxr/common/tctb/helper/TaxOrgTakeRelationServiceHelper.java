// Small working replacement for the tax-base module's tax-org take-over relations (entity bos_org_orgrelation).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {
    private static final String ENTITY = "bos_org_orgrelation";

    // "<taxOrgId>_<relationtype>" -> accounting org ids. A tax org always takes charge of itself ("_10");
    // rows without a relation type count as "10"; a row is left out when its effectdate/invaliddate lie outside the period.
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date start, Date end) {
        Map<String, List<Long>> map = new HashMap<>(8);
        if (taxOrgIds == null || taxOrgIds.isEmpty()) {
            return map;
        }
        for (Long id : taxOrgIds) {
            List<Long> own = id == null ? null : map.computeIfAbsent(id + "_10", k -> new ArrayList<>());
            if (own != null && !own.contains(id)) {
                own.add(id);
            }
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "taxorgid,accountorgid,relationtype,effectdate,invaliddate",
                new QFilter[]{new QFilter("taxorgid", "in", taxOrgIds)})) {
            Date effect = row.getDate("effectdate");
            Date invalid = row.getDate("invaliddate");
            if ((effect != null && end != null && effect.after(end)) || (invalid != null && start != null && invalid.before(start))) {
                continue;
            }
            String type = row.getString("relationtype");
            String key = row.getLong("taxorgid") + "_" + (type == null || type.isEmpty() ? "10" : type);
            List<Long> ids = map.computeIfAbsent(key, k -> new ArrayList<>());
            if (!ids.contains(row.getLong("accountorgid"))) {
                ids.add(row.getLong("accountorgid"));
            }
        }
        return map;
    }
}
