// Small working replacement for the tax-base module's rule engine: matched access rules -> fetched amounts -> report cells.
package kd.taxc.bdtaxr.business.rule.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractRuleEngineService implements RuleEngineService {
    protected String accessConfigEntityName;
    protected String accessConfig_ProjectId = "accessproject.id";
    protected String accessConfig_ProjectName = "accessproject.name";
    protected String entryentity = "entryentity";
    // Binding of a template's report cells to access projects: rows (template, accessproject, reportitem); a report item's number is its cell key.
    protected String reportItemBindingEntityName = "tpo_template_rule_fetch";

    protected abstract RuleAccessConfigService registerRuleAccessConfigService();

    protected abstract List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto paramDto);

    protected abstract RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto paramDto,
            List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult);

    protected abstract void saveOrDelDraftData(RuleFetchMainDto mainDto);

    @Override
    public RuleFetchMainDto calculate(RuleEngineParamDto paramDto) {
        RuleAccessConfigService configService = registerRuleAccessConfigService();
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> all = new ArrayList<>();
        for (RuleEngineParamDto orgParam : handleSummaryTaxOrgList(paramDto)) {
            List<DynamicObject> configs = configService.queryMatchAccessConfig(orgParam.getTaxOrgId(),
                    orgParam.getAccessWhereFilter(), orgParam.getSharingPlanWhereFilter());
            List<Map<String, List<RuleAccessDetailDto>>> orgResult = new ArrayList<>();
            for (DynamicObject config : configs) {
                Map<String, List<RuleAccessDetailDto>> configResult = new HashMap<>(2);
                configResult.put(entryentity, fetchAccessConfig(orgParam, config));
                orgResult.add(configResult);
            }
            Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgMap = new HashMap<>(2);
            orgMap.put(orgParam.getTaxOrgId(), orgResult);
            all.add(orgMap);
        }
        RuleFetchMainDto mainDto = handleBuildRuleFetchMainDto(paramDto, all);
        saveOrDelDraftData(mainDto);
        return mainDto;
    }

    protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto paramDto, Set<String> projectIds) {
        Map<String, String> map = new HashMap<>();
        if (projectIds == null || projectIds.isEmpty()) {
            return map;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : projectIds) {
            if (id != null && !id.isEmpty()) {
                ids.add(Long.valueOf(id));
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accessproject", "in", ids));
        if (paramDto.getTemplateId() != null) {
            filters.add(new QFilter("template", "=", paramDto.getTemplateId()));
        }
        for (DynamicObject row : QueryServiceHelper.query(reportItemBindingEntityName, "accessproject,reportitem.number as reportitem",
                filters.toArray(new QFilter[0]))) {
            map.putIfAbsent(row.getString("accessproject"), row.getString("reportitem"));
        }
        return map;
    }

    // Each entry row of the rule: the sum of its amount field over the data source's rows of the org and period.
    protected List<RuleAccessDetailDto> fetchAccessConfig(RuleEngineParamDto param, DynamicObject config) {
        List<RuleAccessDetailDto> details = new ArrayList<>();
        List<Long> orgs = null; // the org and the orgs it takes charge of in the period, looked up once
        for (DynamicObject row : config.getDynamicObjectCollection(entryentity)) {
            DynamicObject table = row.getDynamicObject("table");
            DynamicObject amountField = row.getDynamicObject("amountfield");
            if (table == null || amountField == null) {
                continue;
            }
            String entity = text(amountField, "fieldsubname", null);
            entity = entity == null ? text(table, "name", null) : entity;
            String field = text(amountField, "fieldname", "number");
            String conditionJson = row.getString("conditionjson");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            if (orgs == null && fieldMap.get("orgstate") != null) {
                orgs = orgsOf(param);
            }
            BigDecimal origin = sum(param, fieldMap, orgs, entity, field, conditionJson);
            BigDecimal fetch = origin;
            boolean absolute = row.getBoolean("absolute");
            if (absolute) {
                fetch = fetch.abs();
            }
            String dataType = row.getString("datatype");
            BigDecimal rate = row.getBigDecimal("vatrate");
            if (rate != null && rate.signum() != 0) {
                if ("jsflqs".equals(dataType)) {
                    fetch = fetch.divide(BigDecimal.ONE.add(rate), 10, RoundingMode.HALF_UP);
                } else if ("cysldsqs".equals(dataType)) {
                    fetch = fetch.multiply(rate);
                }
            }
            String direction = row.getString("fetchdirection");
            if ("-1".equals(direction) || "2".equals(direction) || "sub".equalsIgnoreCase(direction)) {
                fetch = fetch.negate();
            }
            details.add(new RuleAccessDetailDto(config, param.getSkssqq(), param.getSkssqz(), row.getString("bizname"),
                    entity, field, row.getString("fetchtype"), direction, fetch, origin, absolute,
                    row.getString("filtercondition"), conditionJson));
        }
        return details;
    }

    // The param's org plus the orgs it takes charge of in the period (the widening reads only the org and the relations).
    private static List<Long> orgsOf(RuleEngineParamDto param) {
        List<Long> orgs = new ArrayList<>(Collections.singletonList(param.getTaxOrgId()));
        Map<String, List<Long>> relation = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgs,
                param.getSkssqq(), param.getSkssqz());
        return EngineCalcFilterService.getOrgListByRelation(relation, orgs, null, null, null);
    }

    private BigDecimal sum(RuleEngineParamDto param, Map<String, String> fieldMap, List<Long> orgs, String entity, String field,
            String conditionJson) {
        List<QFilter> filters = new ArrayList<>();
        String orgField = fieldMap.get("orgstate");
        if (orgField != null) {
            filters.add(new QFilter(orgField, "in", orgs));
        }
        String dateField = fieldMap.get("datestate");
        if (dateField != null) {
            if (param.getSkssqq() != null) {
                filters.add(new QFilter(dateField, ">=", DateUtils.getDayFirst(param.getSkssqq())));
            }
            if (param.getSkssqz() != null) {
                filters.add(new QFilter(dateField, "<=", DateUtils.getDayLast(param.getSkssqz())));
            }
        }
        if (conditionJson != null && !conditionJson.trim().isEmpty()) {
            filters.add(FilterBuilderUtils.buildFilter(conditionJson, entity));
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject r : QueryServiceHelper.query(entity, field, filters.toArray(new QFilter[0]))) {
            BigDecimal v = r.getBigDecimal(field);
            total = v == null ? total : total.add(v);
        }
        return total;
    }

    private static String text(DynamicObject o, String name, String fallback) {
        String v = o.containsProperty(name) ? o.getString(name) : null;
        if ((v == null || v.isEmpty()) && fallback != null && o.containsProperty(fallback)) {
            v = o.getString(fallback);
        }
        return v == null || v.isEmpty() ? null : v;
    }
}
