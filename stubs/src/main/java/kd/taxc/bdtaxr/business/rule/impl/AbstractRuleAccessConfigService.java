// Small working replacement for the tax-base module's access-rule lookups (own rules and rules shared by scheme).
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;

public abstract class AbstractRuleAccessConfigService implements RuleAccessConfigService {
    protected String accessConfigEntityName;
    protected String accessConfigSelectFields;
    protected String sharingplanEntityName;
    protected String sharingplanSelectFields;
    protected String accessConfig_Org = "org";
    protected String accessConfig_ProjectId = "accessproject.id";
    protected String accessConfig_RuleType = "ruletype";
    protected String sharingPlan_OrgEntry = "orgentity";
    protected String sharingPlan_Rule = "ruleentity.rule.id";
    protected String sharingPlan_Rule_AccessProject = "ruleentity.rule.accessproject.id";

    protected List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter) {
        List<QFilter> filters = buildEnableQfilter(accessConfigEntityName);
        filters.add(new QFilter(accessConfig_Org, "=", orgId));
        filters.add(new QFilter(accessConfig_RuleType, "=", "private"));
        if (accessWhereFilter != null) {
            filters.add(accessWhereFilter);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(accessConfigEntityName, accessConfigSelectFields,
                filters.toArray(new QFilter[0]));
        return rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }

    // One row per rule of every scheme that lists the org; each row carries sharingPlan_Rule and sharingPlan_Rule_AccessProject.
    protected List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        QFilter[] where = sharingPlanWhereFilter == null ? new QFilter[0] : new QFilter[]{sharingPlanWhereFilter};
        List<Long> schemeIds = new ArrayList<>();
        for (DynamicObject scheme : BusinessDataServiceHelper.load(sharingplanEntityName, "id," + sharingPlan_OrgEntry + ".org", where)) {
            for (DynamicObject row : scheme.getDynamicObjectCollection(sharingPlan_OrgEntry)) {
                if (orgId != null && row.getLong("org.id") == orgId) {
                    schemeIds.add(scheme.getLong("id"));
                    break;
                }
            }
        }
        if (schemeIds.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (sharingplanSelectFields != null) {
            for (String f : sharingplanSelectFields.split(",")) {
                String t = f.trim();
                if (!t.isEmpty() && !t.toLowerCase().startsWith(sharingPlan_OrgEntry + ".")) {
                    fields.add(t);
                }
            }
        }
        fields.add(sharingPlan_Rule);
        fields.add(sharingPlan_Rule_AccessProject);
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(sharingplanEntityName, String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", schemeIds)}));
        rows.removeIf(r -> r.getLong(sharingPlan_Rule) == 0L);
        return rows;
    }

    protected List<QFilter> buildEnableQfilter(String entityName) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("enable", "=", Boolean.TRUE));
        return list;
    }

    protected Predicate<DynamicObject> distinctByKey(Function<DynamicObject, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return o -> seen.putIfAbsent(String.valueOf(keyExtractor.apply(o)), Boolean.TRUE) == null;
    }
}
