/*
 * Rule engine for rdesd drafts with two main steps. First it widens one tax organisation into
 * itself plus the member organisations of its summary groups whose validity overlaps the period.
 * Second, it folds fetch results into per-project cell summaries. handleSummaryTaxOrgList builds
 * the organisation list from two org-group queries. handleBuildRuleFetchMainDto first gathers
 * every project id to look up report item bindings, then turns detail rows into cards and groups
 * cards into summaries keyed by project id. Access configs come from one lazily created
 * RdesdDraftAccessConfigServiceImpl shared by all instances, and saveOrDelDraftData stores
 * nothing.
 */
package kd.taxc.rdesd.business.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class RdesdDraftEngineServiceImpl extends AbstractRuleEngineService {
    private static Log logger = LogFactory.getLog(RdesdDraftEngineServiceImpl.class);

    /**
     * Entity name passed as the first argument of every new cell summary built below.
     */
    public RdesdDraftEngineServiceImpl() {
        accessConfigEntityName = "rdesd_accessconfig";
    }

    /**
     * Holder class: the JVM initialises it on the first call to getRuleFetchBusiness, so one
     * RdesdDraftAccessConfigServiceImpl is created lazily, once, and shared by every engine
     * instance.
     */
    private static class RuleAccessConfigServiceInner {
        private final static RuleAccessConfigService ruleFetchBusiness = new RdesdDraftAccessConfigServiceImpl();
    }

    public static RuleAccessConfigService getRuleFetchBusiness() {
        return RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    /**
     * Every engine instance hands back the same shared access config service.
     */
    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return getRuleFetchBusiness();
    }


    @Override
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto ruleEngineParamDto) {
        // The requesting organisation always comes first in the list, and it stays the only entry
        // when no group qualifies.
        List<RuleEngineParamDto> allSummaryTaxOrglist = new ArrayList<RuleEngineParamDto>();
        allSummaryTaxOrglist.add(ruleEngineParamDto);
        // 查询纳税组织所在的汇总分组，只保留有效期与所属期有交集的分组，再取分组下的成员组织
        Date skssqq = ruleEngineParamDto.getSkssqq();
        Date skssqz = ruleEngineParamDto.getSkssqz();
        // Passes the fixed codes "2", "qysds" and "2" as declaration, tax type and status to the
        // org group helper.
        DynamicObjectCollection collection = queryOrgGroupByDeclaration(ruleEngineParamDto.getTaxOrgId(),
                "2", "qysds", "2");
        // A group is kept when DateUtils.getIntersectionDate returns non-null for its effectdate
        // to invaliddate range against the skssqq to skssqz period. For example, a group valid all
        // year meets a one-quarter period and is kept. Group ids are then deduplicated.
        List<Long> idList = collection.stream().filter(o -> null != DateUtils.getIntersectionDate(o.getDate(
                "effectdate"), o.getDate("invaliddate"), skssqq, skssqz)).map(s -> s.getLong("id")).distinct().collect(Collectors.toList());
        if (ObjectUtils.isNotEmpty(idList)) {
            // Loads the chosen groups with declaration "3" and reads each row's orgrow.orgid as a
            // member organisation.
            List<DynamicObject> dynamicObjects = queryOrgGroupByIdsAndDeclaration(idList, "3");
            List<Long> orgids = dynamicObjects.stream().map(o -> o.getLong("orgrow.orgid")).collect(Collectors.toList());
            orgids.stream().forEach(row -> {
                // Each member gets a copy of the request with only the tax org id changed: same
                // period, template, access and sharing plan filters, and extend params.
                allSummaryTaxOrglist.add(new RuleEngineParamDto(row,
                        ruleEngineParamDto.getSkssqq(),
                        ruleEngineParamDto.getSkssqz(),
                        ruleEngineParamDto.getTemplateId(),
                        ruleEngineParamDto.getAccessWhereFilter(),
                        ruleEngineParamDto.getSharingPlanWhereFilter(),
                        ruleEngineParamDto.getExtendParams()));
            });
        }
        return allSummaryTaxOrglist;
    }

    /**
     * Returns the helper's data when the call reports success, otherwise a new empty collection.
     */
    public static DynamicObjectCollection queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByDeclaration(orgId,
                declaration, taxType, status);
        if (taxResult.isSuccess()) {
            return taxResult.getData();
        }
        return new DynamicObjectCollection();
    }


    /**
     * Returns the helper's data only on success with a non-empty result; every other case yields a
     * new empty ArrayList.
     */
    public static List<DynamicObject> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIdsAndDeclaration(ids, declaration);
        if (taxResult.isSuccess()) {
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(taxResult.getData())) {
                return taxResult.getData();
            }
        }
        return new ArrayList<>();
    }

    @Override
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(
            RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        // The main result's start date is the "originalSkssqq" extend param, not getSkssqq. It is
        // read with a cast, so a missing key gives null.
        Date originalSkssqq = (Date) engineParamDto.getExtendParams().get("originalSkssqq");
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq,
                engineParamDto.getSkssqz(), engineParamDto.getTemplateId());
        // Project ids are collected from every detail under every key, although the second pass
        // builds summaries only for the entryentity key.
        Set<String> accessProjectIdList = new HashSet<>();


        // 收集所有取数结果对应的项目id
        allOrgAccessResult.stream().forEach(orgMap -> {
            orgMap.entrySet().stream().forEach(orgEntry -> {
                orgEntry.getValue().stream().forEach(ruleRow -> {
                    ruleRow.entrySet().stream().forEach(accessDetailList -> {
                        accessDetailList.getValue().forEach(detailDto -> {
                            accessProjectIdList.add(detailDto.getAccessConfigObject().getString(
                                    accessConfig_ProjectId));
                        });
                    });
                });
            });
        });

        // 根据项目查询表格列的绑定项目
        Map<String, String> rowColumnAccessProjectMap = getReportItemAccessProjectMap(engineParamDto,
                accessProjectIdList);

        // 构建一个项目id和单元格汇总的映射
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();

        // The second pass walks the same nesting: a list of maps from organisation id to a list of
        // per-config maps, each from a key to detail rows.
        allOrgAccessResult.stream().forEach(orgMap -> {
            orgMap.entrySet().stream().forEach(orgEntry -> {
                Long orgId = orgEntry.getKey();
                List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList =
                        orgEntry.getValue();
                for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap :
                        singleOrgAllAccessResultList) {
                    // Only entries whose key equals entryentity, ignoring case, become cards;
                    // other keys in the same map are skipped.
                    for (Map.Entry<String, List<RuleAccessDetailDto>> entry :
                            singleAccessConfigResultMap.entrySet()
                                    .stream()
                                    .filter(entry -> StringUtil.equalsIgnoreCase(entry.getKey(), entryentity))
                                    .collect(Collectors.toList())) {
                        List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                        List<RuleFetchDetailDto> ruleFetchDetailDtoList =
                                new ArrayList<>(accessDetailDtoList.size());
                        // Both sums start at zero and add each detail's fetch and origin amounts.
                        // An entry with no details yields a card with zero amounts and empty ids.
                        BigDecimal sumFetchAmount = BigDecimal.ZERO, sumOriginAmount = BigDecimal.ZERO;
                        DynamicObject accessConfigObject = null;
                        for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                            // The first non-empty access config object in the list supplies the
                            // rule id, name and project id for the whole card.
                            if (ObjectUtils.isEmpty(accessConfigObject)) {
                                accessConfigObject = accessDetailDto.getAccessConfigObject();
                            }
                            RuleFetchDetailDto fetchDetailDto =
                                    new RuleFetchDetailDto(accessDetailDto.getSkssqq(),
                                            accessDetailDto.getSkssqz(), accessDetailDto.getBizName(),
                                            accessDetailDto.getDataSource(), accessDetailDto.getAmountField(),
                                            accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(),
                                            accessDetailDto.getFetchAmount(), accessDetailDto.getOriginAmount(),
                                            accessDetailDto.getAbsolute(), accessDetailDto.getFilterCondition());
                            fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());
                            // 所属期起统一设置为原始所属期起
                            fetchDetailDto.setSkssqq(originalSkssqq);
                            ruleFetchDetailDtoList.add(fetchDetailDto);
                            sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                            sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                        }
                        String ruleId =
                                ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(
                                        "id") : "";
                        String ruleName =
                                ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(
                                        "name") : "";
                        String projectName =
                                ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(
                                        accessConfig_ProjectName) : "";
                        String projectId =
                                ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(
                                        accessConfig_ProjectId) : "";
                        // The rule name fills both name arguments, and the card amount is the
                        // fetch sum only; origin sums go only to the summary.
                        RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, orgId,
                                sumFetchAmount);
                        cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                        // Cards are grouped by project id across organisations and configs.
                        // Example: org 1 with rule 11 fetching 100 and org 2 with rule 22 fetching
                        // 50, both on project P, give one summary for P with two cards, amount 150
                        // and rule id "11#22".
                        if (ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId))) {
                            RuleFetchCellSummaryDto cellSummaryDto = cellSummaryDtoMap.get(projectId);
                            cellSummaryDto.getRuleFetchCardList().add(cardDto);
                            cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                            cellSummaryDto.setOriginAmount(
                                    cellSummaryDto.getOriginAmount().add(sumOriginAmount));
                            cellSummaryDto.setRuleId(cellSummaryDto.getRuleId() + "#" + ruleId);
                            List<RuleFetchCellSummaryDto> cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                            // Guard that keeps the same summary object from being added to the
                            // main list twice.
                            if (!cellSummaryList.contains(cellSummaryDto)) {
                                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            }


                        } else {
                            List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                            ruleFetchCardList.add(cardDto);
                            // A new summary stores the project's value from
                            // rowColumnAccessProjectMap, which is null if the lookup has no entry
                            // for it. The summary is registered in the map so later cards for the
                            // same project merge into it.
                            RuleFetchCellSummaryDto cellSummaryDto =
                                    new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId, projectId,
                                            rowColumnAccessProjectMap.get(projectId),
                                            sumFetchAmount, sumOriginAmount);
                            cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            cellSummaryDtoMap.put(projectId, cellSummaryDto);
                        }
                    }
                }
            });
        });
        return ruleFetchMainDto;
    }

    /**
     * Empty body: the result passed in is neither saved nor deleted by this engine.
     */
    @Override
    protected void saveOrDelDraftData(RuleFetchMainDto fetchSummaryDtoList) {
        //不保存
    }
}
