/*
 * Builds database filters and assembles allocation-detail rows for R&D expense schedules.
 * getOrgListByRelation widens an org list through the tax-org relation table, and
 * queryDataSourceDyoList and queryDataSourceIdList query a data source through the entity-specific
 * conditions from getFilters. queryYfData and queryGxData call queryYfDetail or queryGxDetail once
 * per cost code, passing lambdas that turn each row into a fixed-layout Object[]. Each detail
 * method first maps rows that are already allocated, then pairs unallocated rows with share-ratio
 * rows by month, rule code and grouping value. queryOtherFtblForAdjuest runs before that pairing,
 * so the largest ratio in each getFtKey group takes the rounding remainder; an "EDIT" status
 * switches every query to the "_tp" tables.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分摊共用工具类
 */
public class FzzQueryUtils {
    /**
     * Used to log how long queryDataSourceIdList takes and how many ratio rows queryYfDetail
     * loads.
     */
    private final static Log logger = LogFactory.getLog(FzzQueryUtils.class);

    /**
     * Cost-type codes that queryYfData loops over in this order, so the result holds one block per
     * code in the same order; each code goes to setFilter as type and also names one of the eight
     * amount columns the Yf row lambdas fill.
     */
    private static final String[] YF_TYPE_LIST = {"ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg"};
    /**
     * Cost codes that queryGxData loops over; each is looked up among the values of
     * GxFzzEditUtils.costIdmap to find the cost id, and each names one of the nine amount columns
     * the Gx row lambdas fill.
     */
    private static final String[] GX_TYPE_LIST = {"ryrgfy", "zjtrfy", "zjfyycqdtfy", "wxzctxfy", "sjfy", "zbtsfyysyfy", "qtfy", "wtjnwbyjkffy", "wtjwwbyjkffy"};
    /**
     * Used both to split a two-level org field path and to build the "sbxm.id" filter field.
     */
    private static final String DOT = ".";

    /**
     * 根据数据标识id和纳税组织，获取纳税组织的所有隶属组织
     *
     * @param orgList         核算组织，核算组织和纳税组织可能同一个
     * @param dataSourceObject 数据标识
     */
    public static List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        // The data-source id is the key for the rule configuration read below, and its name is the
        // entity name handed to the relation lookup.
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        // 征管范围关系表
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        // 方案的数据集配置
        Map<String, String> fieldMap = RuleConfigUtils.get(tableId);
        // 数据集纳税组织字段
        String org = fieldMap.get("orgstate");
        // With no "orgstate" field configured, the caller's org list comes back unchanged and the
        // relation map fetched above is not used.
        if (null != org) {
            // 实体名/纳税组织
            String entityKey = entryName;
            String orgFieldName = org;
            // A two-level path such as "parent.org" gives entityKey "parent" and orgFieldName
            // "org"; split takes a regex, hence the escaped dot, and only the first two segments
            // are read.
            if (org.contains(DOT)) {
                String[] split = org.split("\\" + DOT);
                // 二级bd字段的，格式为父属性实体名称.纳税组织字段名称
                entityKey = split[0];
                orgFieldName = split[1];
            }
            // 获取核算组织下所隶属的组织
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * Builds the filters with getFilters and returns an open DataSet of the requested fields; the
     * algo key gets the current time appended so that repeated calls use different names, and the
     * caller iterates and closes the set. For an entity getFilters does not recognise, the query
     * runs with no filters.
     */
    public static DataSet queryDataSourceDyoList(Long orgId, List<Long> heSuanOrgIds, Date start, Date end, String entryName, String filed, String conditionJson) {
        List<QFilter> filterList = getFilters(orgId, heSuanOrgIds, start, end, entryName, conditionJson);
        // 查询数据源数据
        DataSet ds = QueryServiceHelper.queryDataSet(entryName + System.currentTimeMillis(), entryName, filed, filterList.toArray(new QFilter[0]), null);
        return ds;
    }

    /**
     * Same filters as queryDataSourceDyoList but returns only primary keys, passing -1 as the row
     * limit, and logs the elapsed milliseconds.
     */
    public static List<Long> queryDataSourceIdList(Long orgId, List<Long> heSuanOrgIds, Date start, Date end, String entryName, String conditionJson) {
        long timeMillis = System.currentTimeMillis();
        List<QFilter> filterList = getFilters(orgId, heSuanOrgIds, start, end, entryName, conditionJson);
        // 查询数据源主键id
        List list = QueryServiceHelper.queryPrimaryKeys(entryName, entryName, filterList.toArray(new QFilter[0]), null, -1);
        logger.info("查询数据耗时:{}", System.currentTimeMillis() - timeMillis);
        return list;
    }

    /**
     * Picks conditions by entity name, ignoring case; only three entities are recognised and any
     * other name gives an empty list. orgId is read only for the apportion-pay entity, while the
     * other two filter by heSuanOrgIds; conditionJson must be non-null in the voucher branch
     * because contains is called on it.
     */
    private static List<QFilter> getFilters(Long orgId, List<Long> heSuanOrgIds, Date start, Date end, String entryName, String conditionJson) {
        List<QFilter> filterList = new ArrayList<>(4);
        if ("tdm_recording_voucher_new".equalsIgnoreCase(entryName)) {
            // 构建自定义条件过滤，过滤条件可能包括实体和分录，以.区分
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            // 核算组织
            filterList.add(new QFilter("org", "in", heSuanOrgIds));
            // 会计年度
            filterList.add(new QFilter("accountyear", "=", DateUtils.format(end, "yyyy")));
            // 会计月份
            int monthEnd = DateUtils.getMonthOfDate(end);
            // The fiscal year comes from end only, and the months from start to end become
            // two-digit strings: start in March and end in May gives "03","04","05". If start's
            // month is later than end's, the loop adds nothing and the "in" list is empty.
            int monthStart = DateUtils.getMonthOfDate(start);
            // 会计期间实际格式是2位字符串
            List<String> accountperiodList = new ArrayList<>(2);
            // Months are 1-based, so the range includes both endpoint months.
            for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
                String monthOfFormat = String.format("%02d", monthInt);
                accountperiodList.add(monthOfFormat);
            }
            filterList.add(new QFilter("accountperiod", "in", accountperiodList));
            // 自定义条件中有balance时，限定balance.org在核算组织内
            if (conditionJson.contains("balance")) {
                // The text test matches "balance" anywhere in the JSON, so any condition naming it
                // adds the balance.org restriction as well.
                filterList.add(new QFilter("balance.org", "in", heSuanOrgIds));
            }
        } else if ("tdm_rd_apportion_pay".equalsIgnoreCase(entryName)) {
            // 构建自定义条件过滤，过滤条件可能包括实体和分录，以.区分
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            // 申报主体
            filterList.add(new QFilter("taxorg", "=", orgId));
            // 起始日期
            filterList.add(new QFilter("startdate", ">=", DateUtils.getDayFirst(start)));
            // 截止日期
            filterList.add(new QFilter("enddate", "<=", DateUtils.getLastDateOfDay(end)));
        } else if ("tccit_tax_acce_diff".equalsIgnoreCase(entryName)){
            // 构建自定义条件过滤，过滤条件可能包括实体和分录，以.区分
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            // 核算组织
            filterList.add(new QFilter("org", "in", heSuanOrgIds));
            // 会计期间
            filterList.add(new QFilter("accountingperiod", ">=", DateUtils.getDayFirst(start)));
            // The accounting period must lie between the first day of start's period and the last
            // day of end's, both bounds inclusive.
            filterList.add(new QFilter("accountingperiod", "<=", DateUtils.getDayLast(end)));
        }
        return filterList;
    }

    /**
     * 其他研发费用明细
     */
    public static Collection<Object[]> queryYfDetail(boolean needWxft, boolean showActual, String orgId, Date startDate, Date endDate,String operationStatus,
                                                     Long sbxmId, Long yfxmId, String zclx, Long preCostId, List<Long> childCostId, String type,
                                                     RdesdWxFtMapInterface rdesdWxFtMapInterface, RdesdFtMapInterface rdesdFtMapInterface) {
        // Rows come from two sources in this order: already-allocated rows (only when needWxft)
        // through rdesdWxFtMapInterface, then unallocated rows paired with ratio rows through
        // rdesdFtMapInterface; any null a mapper returns is dropped. The adjustment map loaded
        // above uses the "jjkc" ratio table.
        List<Object[]> resultList = new ArrayList<>(524288);
        // 获取其他分摊比例不为空的数据
        Map<Long, List<BigDecimal>> otherFtblForAdjuest = FzzQueryUtils.queryOtherFtblForAdjuest(Long.parseLong(orgId), startDate, endDate,operationStatus,"jjkc");
        // 其他费用未分摊部分
        if (needWxft) {
            // The operation status picks the working "_tp" table in EDIT mode and the saved table
            // otherwise; every later query in this method does the same.
            String yftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_yft_tp" : "rdesd_fzzmx_yft";
            // Period bounds must match exactly, and cost must be present and non-zero, so rows
            // without a cost never reach the mapper.
            QFilter yftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                    .and(new QFilter("paytype", "=", zclx))
                    .and(new QFilter("skssqq", "=", startDate))
                    .and(new QFilter("skssqz", "=", endDate))
                    .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)))
                    .and(new QFilter("sbxm", "=", sbxmId));
            // setFilter narrows by type, preCostId and childCostId; the same call is repeated on
            // the summary and unallocated filters so all three queries cover the same costs.
            setFilter(preCostId, childCostId, type, yftFilter);
            // A null or zero yfxmId means all R&D projects.
            if (yfxmId != null && yfxmId != 0L) {
                yftFilter.and(new QFilter("yfxmxx", "=", yfxmId));
            }
            if (showActual) {
                // With showActual, rows whose isvalid is true or not set are kept and rows marked
                // false are left out.
                QFilter qFilter = new QFilter("isvalid", "=", true).or("isvalid", "is null", null);
                yftFilter.and(qFilter);
            }
            // 其他研发未分摊部分
            DataSet wxftDetail = QueryServiceHelper.queryDataSet(
                    "queryYfDetail",
                    yftTableName,
                    "id,cost,precost,paytype,version,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency",
                    yftFilter.toArray(),
                    null
            );
            // Each row goes through the caller's mapper; rows it rejects with null are skipped.
            for (Row row : wxftDetail) {
                Object[] cal = rdesdWxFtMapInterface.cal(row);
                if (cal != null) {
                    resultList.add(cal);
                }
            }
            // Closed only after the loop has read every row.
            wxftDetail.close();
        }
        // The summary query filters the declaration item through its id path and adds the same pay
        // type, period and cost conditions as above.
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("paytype", "=", zclx))
                .and(new QFilter("sbxm" + DOT + "id", "=", sbxmId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        setFilter(preCostId, childCostId, type, filter);
        if (yfxmId != null && yfxmId != 0L) {
            filter.and(new QFilter("yfxmxx", "=", yfxmId));
        }
        String ftHzTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_fthz_tp" : "rdesd_fzz_fthz";
        // 其他研发分摊汇总
        DynamicObjectCollection ftHzDyoList = QueryServiceHelper.query(
                ftHzTableName,
                "yfxmxx,paytype,sbxm",
                filter.toArray()
        );
        // Without summary rows there are no projects to pair with, so only the already-allocated
        // rows are returned and the ratio and unallocated queries are skipped.
        if (ftHzDyoList.isEmpty()) {
            return resultList;
        }
        // On duplicate project ids the first row's pay type is kept, because the merge function
        // returns the existing value.
        Map<Long, String> yfxmIdPayTypeMap = ftHzDyoList.stream()
                .collect(Collectors.toMap(a -> a.getLong("yfxmxx"),
                        b -> b.getString("paytype"),
                        (m, n) -> m));
        // 研发项目id：申报项目id
        Map<Long, Long> yfxmIdSbxmIdMap = ftHzDyoList.stream()
                .collect(Collectors.toMap(a -> a.getLong("yfxmxx"),
                        b -> b.getLong("sbxm"),
                        (m, n) -> m));
        // Distinct project ids bound the ratio query below to projects present in the summary.
        List<Long> yfxmIds = ftHzDyoList.stream().map(m -> m.getLong("yfxmxx")).distinct().collect(Collectors.toList());
        // Ratio rows come from the "_tp" table in EDIT mode, matching the tables chosen above.
        String ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_ftbl_tp" : "rdesd_fzz_ftbl";
        // 分摊比例表其他研发相关部分
        QFilter filter1 = new QFilter("devproject", "in", yfxmIds)
                .and("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // 找到相关的分摊规则行
        DynamicObjectCollection ftBlDyos = QueryServiceHelper.query(
                ftblTableName,
                "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,shareratio,month,gatherendtime,paytype,ftrule",
                filter1.toArray()
        );
        // No ratio rows means no unallocated amount can be split, so only the already-allocated
        // rows are returned.
        if (CollectionUtils.isEmpty(ftBlDyos)) {
            return resultList;
        }
        logger.info("获取相关分摊比例条数：{}", ftBlDyos.size());
        // 未分摊数据的过滤条件
        QFilter dftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // Unlike the summary filter, the unallocated filter has no declaration-item or project
        // condition; pairing with ratio rows decides which project each amount reaches.
        setFilter(preCostId, childCostId, type, dftFilter);
        // 计入加计扣除范围等于是
        dftFilter.and("withinallocate", "=", "1");
        // 不包扣减研发投入
        dftFilter.and("bkjjkc", "=", false);
        // 无基础项目
        dftFilter.and("baseproject", "=", 0L);
        // 年末的为汇算期间，否则为当月实时更新
        String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        // An end date ending in "12-31" selects "hsqj" and any other end date "dsyj": ending
        // 2023-12-31 gives "hsqj", ending 2023-06-30 gives "dsyj".
        dftFilter.and("version", "=", version);
        // Only the opposite pay type is excluded: zclx "cost" drops "capital" rows, and any other
        // zclx drops "cost" rows. Rows with an empty pay type pass here and are settled against
        // zclx in the loop.
        QFilter payTypeFilter = new QFilter("paytype", "!=","cost".equalsIgnoreCase(zclx) ? "capital" : "cost");
        dftFilter.and(payTypeFilter);
        // Unallocated detail rows come from the "_tp" table in EDIT mode.
        String dftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_wft_tp" : "rdesd_fzzmx_wft";
        DataSet dftDyos = QueryServiceHelper.queryDataSet(
                "queryYfDetail",
                dftTableName,
                "id,precost,cost,paytype,taxorg,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,month,ftrule",
                dftFilter.toArray(),
                null
        );
        // The DataSet is closed before the early return, as it is after the loop.
        if (dftDyos.isEmpty()) {
            dftDyos.close();
            return resultList;
        }
        // Each unallocated row is tested against every ratio row, so one amount can yield several
        // result rows, one per matching ratio row, and the work grows with the product of the two
        // counts.
        for (Row dftDyo : dftDyos) {
            String monthByWft = dftDyo.getString("month");
            String dftFtRuleId = dftDyo.getString("ftrule");
            // Rule codes are "#"-joined lists; a row matches a ratio row when the two lists share
            // at least one code. A null ftrule is split as an empty string and skipped below.
            HashSet<String> dftFtRuleIdSet = new HashSet<>(Arrays.asList(StringUtils.defaultString(dftFtRuleId).split("#")));
            String dftPayType = dftDyo.getString("paytype");
            for (DynamicObject ftBlDyo : ftBlDyos) {
                String monthByFtbl = ftBlDyo.getString("month");
                // Months are compared as strings, ignoring case; two null months count as equal.
                if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                    continue;
                }
                // 比较规则编码列表
                String ftRuleId = ftBlDyo.getString("ftrule");
                // An empty rule list on either side never matches.
                if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                    continue;
                }
                // 未分摊数据的ftrule与ftbl的ftrule无交集，跳过
                HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                // Lists match when they share any code: "A#B" against "B#C" shares "B" and goes
                // on, while "A" against "C" is skipped.
                if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet)) {
                    continue;
                }
                // 归集维度
                String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                // The ratio row's grouping dimension names the field, and that same field must
                // hold equal values on both rows; two nulls count as equal.
                String groupValueByFtbl = ftBlDyo.getString(groupKey);
                String groupValueByWft = dftDyo.getString(groupKey);
                if (!StringUtils.equals(groupValueByFtbl, groupValueByWft)) {
                    continue;
                }
                // The unallocated row's own pay type wins, and the ratio row's is used only when
                // it is empty; the result must equal zclx, ignoring case.
                String paytype = StringUtils.isEmpty(dftPayType) ? ftBlDyo.getString("paytype") : dftPayType;
                if (!zclx.equalsIgnoreCase(paytype)) {
                    continue;
                }
                // 归集截止期早于分摊比例所在月份的跳过
                if (showActual) {
                    // A gatherendtime of 0 means no cutoff; otherwise a ratio row whose cutoff is
                    // earlier than its month is skipped, so cutoff 6 with month 9 is skipped and
                    // with month 4 is kept.
                    int gatherEndTime = ftBlDyo.getInt("gatherendtime");
                    if (gatherEndTime != 0) {
                        int month = ftBlDyo.getInt("month");
                        if (gatherEndTime < month) {
                            continue;
                        }
                    }
                }
                // Both maps built from the summary and the adjustment map go to the mapper, which
                // may return null to drop the pair.
                Object[] cal = rdesdFtMapInterface.cal(dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjuest);
                if (cal != null) {
                    resultList.add(cal);
                }
            }
        }
        // Closed after all pairs are processed.
        dftDyos.close();
        return resultList;
    }

    /**
     * 其他研发设置过滤条件
     */
    private static void setFilter(Long preCostId, List<Long> costIds, String type, QFilter filter) {
        // Conditions are added with AND: a type found in FzzConst.filedIDMap filters by its parent
        // cost; "wtjwjg" and "jnjg" each filter by one fixed cost id; any other non-empty type
        // keeps only rows with no parent cost. A blank type adds nothing.
        if (StringUtils.isNotEmpty(type)) {
            Long preCostIdByType = FzzConst.filedIDMap.get(type);
            if (preCostIdByType != null) {
                filter.and(new QFilter("precost", "=", preCostIdByType));
            } else if ("wtjwjg".equalsIgnoreCase(type)) {
                // 委托境外研发
                filter.and(new QFilter("cost", "=", 1479593612013528064L));
            } else if ("jnjg".equalsIgnoreCase(type)) {
                filter.and(new QFilter("cost", "=", 1479593847993459712L));
            } else {
                // 其他类型取无上级费用的数据
                filter.and(new QFilter("precost", "=", 0L));
            }
        }
        // This is added on top of any parent-cost condition from type, so a type and a preCostId
        // pointing at different parents match no rows.
        if (preCostId != null) {
            filter.and(new QFilter("precost", "=", preCostId));
        }
        // A null or empty list adds no cost restriction.
        if (CollectionUtils.isNotEmpty(costIds)) {
            filter.and(new QFilter("cost", "in", costIds));
        }
    }

    /**
     * 构造其他研发数据
     */
    public static List<Object[]> queryYfData(Long orgId, Date startDate, Date endDate, Long sbxm, String zclx, String operationStatus, boolean showActual) {
        // Builds the two Yf mappers and runs queryYfDetail once per code in YF_TYPE_LIST,
        // appending each block of rows.
        List<Object[]> resultList = new ArrayList<>(8192);
        // Maps an already-allocated row to fourteen values: date, voucher type, code, remark, the
        // amount twice, then eight amounts in YF_TYPE_LIST order, where only the category found
        // for the row holds the amount and the rest are zero.
        RdesdWxFtMapInterface rdesdWxFtMapInterface = wxftDyo -> {
            long precost = wxftDyo.getLong("precost");
            long cost = wxftDyo.getLong("cost");
            // The voucher date is formatted as "yyyy-MM-dd" text for the output row.
            String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = wxftDyo.getString("vouchercode");
            String vouchertype = wxftDyo.getString("vouchertype");
            String voucherremark = wxftDyo.getString("voucherremark");
            BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
            // The category comes from the parent cost id; when it has none, the two fixed cost ids
            // give "jnjg" or "wtjwjg". If neither matches, all eight category columns are zero
            // while the two total columns still carry the amount.
            String filed = FzzConst.idFiledMap.get(precost);
            if (StringUtils.isEmpty(filed)) {
                // 按费用id识别jnjg、wtjwjg
                if (cost == 1479593847993459712L) {
                    filed = "jnjg";
                } else if (cost == 1479593612013528064L) {
                    filed = "wtjwjg";
                }
            }
            // Category "zjtr" with amount 100 gives zjtr = 100 and zero in the seven other
            // columns.
            BigDecimal ryrg = "ryrg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtr = "zjtr".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfy = "zjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctx = "wxzctx".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal xcpsjf = "xcpsjf".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qt = "qt".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal jnjg = "jnjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwjg = "wtjwjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    balancelocalcurrency, ryrg, zjtr, zjfy, wxzctx, xcpsjf, qt, jnjg, wtjwjg};
        };
        // Maps one unallocated row paired with one ratio row, using the same fourteen-value layout
        // as the mapper above but with the amount after allocation.
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap,otherFtblForAdjust) -> {
            // The ratio is read here but used only when this row has no other ratios in its group.
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long precost = dftDyo.getLong("precost");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String vouchertype = dftDyo.getString("vouchertype");
            String voucherremark = dftDyo.getString("voucherremark");
            //获取共用相同分摊比例的其他比例
            List<BigDecimal> otherRatios =otherFtblForAdjust.get(ftBlDyo.getLong("id"));
            BigDecimal balancelocalcurrency;
            // Without other ratios, the amount is the row amount times the ratio, rounded to 2
            // places half-up. Otherwise each other ratio's share is rounded and subtracted from
            // the full amount, so the largest row takes the remainder: 10.00 with 0.3333, 0.3333,
            // 0.3334 gives others 3.33 + 3.33 and this row 3.34, a total of 10.00.
            if (CollectionUtils.isEmpty(otherRatios)){
                // 分摊后的金额
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
            }else {
                //其他分摊的比例*原始金额之和，由原始金额扣除
                BigDecimal otherFtSum = dftDyo.getBigDecimal("balancelocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // As in the branch above, a null balancelocalcurrency stays null.
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("balancelocalcurrency").subtract(otherFtSum);
            }
            // 匹配研发项目id
            long devproject = ftBlDyo.getLong("devproject");
            // 匹配申报项目
            Long sbxm1 = yfxmIdSbxmIdMap.get(devproject);
            // A project missing from the summary map yields null, and the caller drops the pair.
            if (sbxm1 == null) {
                return null;
            }
            // Category resolution is the same as in the allocated-row mapper: parent cost first,
            // then the two fixed cost ids.
            String filed = FzzConst.idFiledMap.get(precost);
            if (StringUtils.isEmpty(filed)) {
                // 按费用id识别jnjg、wtjwjg
                if (cost == 1479593847993459712L) {
                    filed = "jnjg";
                } else if (cost == 1479593612013528064L) {
                    filed = "wtjwjg";
                }
            }
            // Only the resolved category's column holds the allocated amount; the rest are zero.
            BigDecimal ryrg = "ryrg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtr = "zjtr".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfy = "zjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctx = "wxzctx".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal xcpsjf = "xcpsjf".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qt = "qt".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal jnjg = "jnjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwjg = "wtjwjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    balancelocalcurrency, ryrg, zjtr, zjfy, wxzctx, xcpsjf, qt, jnjg, wtjwjg};
        };

        // Each call reruns every query, including the adjustment map, with the type as the only
        // thing that changes; project, parent-cost and child-cost filters are left null.
        for (String type : YF_TYPE_LIST) {
            Collection<Object[]> queryDetail = queryYfDetail(true, showActual, String.valueOf(orgId), startDate, endDate,
                    operationStatus, sbxm, null, zclx, null, null, type, rdesdWxFtMapInterface, rdesdFtMapInterface);
            resultList.addAll(queryDetail);
        }
        return resultList;
    }

    /**
     * 其他研发和股权激励明细
     */
    public static Collection<Object[]> queryGxDetail(boolean needWxFt, boolean showActual, String orgId, Date startDate,
                                                     Date endDate,String operationStatus, Long sbxmId, Long yfxmId, Long costId,
                                                     RdesdWxFtMapInterface rdesdWxFtMapInterface, RdesdFtMapInterface rdesdFtMapInterface) {
        // Follows queryYfDetail but uses the "gqrd" tables, filters by a single costId instead of
        // setFilter, has no pay-type or version condition, and passes no pay-type map to the
        // mapper.
        List<Object[]> resultList = new ArrayList<>(4096);
        // 获取其他分摊比例不为空的数据
        Map<Long, List<BigDecimal>> map = FzzQueryUtils.queryOtherFtblForAdjuest(Long.parseLong(orgId),startDate,endDate,operationStatus,"gqrd");
        if (needWxFt) {
            // EDIT mode reads the working "_tp" table of already-allocated rows.
            String yftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_gx_yft_tp" : "rdesd_fzzmx_gx_yft";
            // 其他研发/股权激励未分摊部分
            QFilter yftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                    .and(new QFilter("skssqq", "=", startDate))
                    .and(new QFilter("skssqz", "=", endDate))
                    .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)))
                    .and(new QFilter("sbxm", "=", sbxmId));
            // A null costId leaves every cost in; the non-null, non-zero cost condition above
            // still applies.
            if (costId != null) {
                yftFilter.and(new QFilter("cost", "=", costId));
            }
            if (yfxmId != null && yfxmId != 0L) {
                yftFilter.and(new QFilter("yfxmxx", "=", yfxmId));
            }
            // With showActual, rows whose isvalid is true or not set are kept and rows marked
            // false are left out.
            if (showActual) {
                QFilter qFilter = new QFilter("isvalid", "=", true).or("isvalid", "is null", null);
                yftFilter.and(qFilter);
            }
            // Reads already-allocated rows for the org, period and declaration item.
            DataSet queryGxWxFtDetail = QueryServiceHelper.queryDataSet("queryGxWxFtDetail",
                    yftTableName, "id,cost,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency", yftFilter.toArray(), null);
            // Rows the mapper rejects with null are skipped.
            for (Row dynamicObject : queryGxWxFtDetail) {
                Object[] cal = rdesdWxFtMapInterface.cal(dynamicObject);
                if (cal != null) {
                    resultList.add(cal);
                }
            }
            // Closed once every allocated row has been mapped.
            queryGxWxFtDetail.close();
        }
        // EDIT mode reads the working "_tp" summary table.
        String ftHzTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_fthz_tp" : "rdesd_fzz_gx_fthz";
        // The summary filter uses the declaration item id path and the same optional cost and
        // project conditions as the allocated query.
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("sbxm" + DOT + "id", "=", sbxmId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        if (costId != null) {
            filter.and(new QFilter("cost", "=", costId));
        }
        if (yfxmId != null && yfxmId != 0L) {
            filter.and(new QFilter("yfxmxx", "=", yfxmId));
        }
        DynamicObjectCollection ftHzDyoList = QueryServiceHelper.query(ftHzTableName, "yfxmxx,sbxm", filter.toArray());
        // Without summary rows only the already-allocated rows are returned.
        if (ftHzDyoList.isEmpty()) {
            return resultList;
        }
        //研发项目id：申报项目id
        Map<Long, Long> yfxmIdSbxmIdMap = ftHzDyoList.stream()
                .collect(Collectors.toMap(a -> a.getLong("yfxmxx"),
                        b -> b.getLong("sbxm"),
                        (m, n) -> m));
        // Distinct project ids bound the ratio query; for duplicate ids the declaration item
        // mapped just above keeps the first row's value.
        List<Long> yfxmIds = ftHzDyoList.stream().map(m -> m.getLong("yfxmxx")).distinct().collect(Collectors.toList());
        // EDIT mode reads the working "_tp" ratio table.
        String ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_ftbl_tp" : "rdesd_fzz_gx_ftbl";
        // 分摊比例表相关部分
        QFilter filter1 = new QFilter("devproject", "in", yfxmIds)
                .and("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // 找到相关的分摊规则行
        DynamicObjectCollection ftBlDyos = QueryServiceHelper.query(
                ftblTableName,
                "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,shareratio,month,gatherendtime,ftrule",
                filter1.toArray()
        );
        // With no ratio rows nothing can be split, so the method returns early.
        if (CollectionUtils.isEmpty(ftBlDyos)) {
            return resultList;
        }
        // 未分摊数据的过滤条件
        QFilter dftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and("skssqq", "=", startDate)
                .and("skssqz", "=", endDate);
        // A null costId leaves every cost in; the conditions after it match queryYfDetail except
        // for version and pay type.
        if (costId != null) {
            dftFilter.and(new QFilter("cost", "=", costId));
        }
        // 计入加计扣除范围等于是
        dftFilter.and("withinallocate", "=", "1");
        // 不包扣减研发投入
        dftFilter.and("bkjjkc", "=", false);
        // 无基础项目
        dftFilter.and("baseproject", "=", 0L);
        // EDIT mode reads the working "_tp" table of unallocated rows.
        String dftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_gx_wft_tp" : "rdesd_fzzmx_gx_wft";
        DataSet dftDyos = QueryServiceHelper.queryDataSet(
                "queryGxDftDetail",
                dftTableName,
                "id,cost,taxorg,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,month,ftrule",
                dftFilter.toArray(),
                null
        );
        // Closed before the early return, as after the loop.
        if (dftDyos.isEmpty()) {
            dftDyos.close();
            return resultList;
        }
        // Pairing follows queryYfDetail (month, shared rule code, grouping value, optional cutoff)
        // but has no pay-type check.
        for (Row dftDyo : dftDyos) {
            String monthByWft = dftDyo.getString("month");
            String dftFtRuleId = dftDyo.getString("ftrule");
            // Rule codes are "#"-joined; a shared code is enough to match. A null ftrule is split
            // as an empty string and skipped below.
            HashSet<String> dftFtRuleIdSet = new HashSet<>(Arrays.asList(StringUtils.defaultString(dftFtRuleId).split("#")));
            for (DynamicObject ftBlDyo : ftBlDyos) {
                String monthByFtbl = ftBlDyo.getString("month");
                if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                    continue;
                }
                // 比较规则编码列表
                String ftRuleId = ftBlDyo.getString("ftrule");
                // An empty rule list on either side never matches.
                if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                    continue;
                }
                // 未分摊数据的ftrule与ftbl的ftrule无交集，跳过
                HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                // Lists match when they share any code; with nothing in common the pair is
                // skipped.
                if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet)) {
                    continue;
                }
                // 归集维度
                String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                // The grouping dimension names the field compared on both rows; two nulls count as
                // equal.
                String groupValueByFtbl = ftBlDyo.getString(groupKey);
                String groupValueByWft = dftDyo.getString(groupKey);
                if (!StringUtils.equals(groupValueByFtbl, groupValueByWft)) {
                    continue;
                }
                // 归集截止期早于分摊比例所在月份的跳过
                if (showActual) {
                    // A cutoff of 0 means none; otherwise a ratio row whose cutoff is earlier than
                    // its month is skipped.
                    int gatherEndTime = ftBlDyo.getInt("gatherendtime");
                    if (gatherEndTime != 0) {
                        int month = ftBlDyo.getInt("month");
                        if (gatherEndTime < month) {
                            continue;
                        }
                    }
                }
                // The pay-type map is passed as null; the Gx mapper built in queryGxData does not
                // read it.
                Object[] cal = rdesdFtMapInterface.cal(dftDyo, ftBlDyo, null, yfxmIdSbxmIdMap,map);
                if (cal != null) {
                    resultList.add(cal);
                }
            }
        }
        // Closed after all pairs are processed.
        dftDyos.close();
        return resultList;
    }

    /**
     * Builds the two Gx mappers and runs queryGxDetail once per code in GX_TYPE_LIST, each call
     * limited to that code's cost id.
     */
    public static List<Object[]> queryGxData(Long orgId, Date startDate, Date endDate, Long sbxm,String operationStatus, boolean showActual) {
        List<Object[]> resultList = new ArrayList<>(8192);
        // Maps an already-allocated row to fourteen values: date, voucher type, code, remark, the
        // amount once, then nine amounts in GX_TYPE_LIST order, with only the category for the
        // row's cost id non-zero.
        RdesdWxFtMapInterface rdesdWxFtMapInterface = wxftDyo -> {
            long cost = wxftDyo.getLong("cost");
            String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = wxftDyo.getString("vouchercode");
            String vouchertype = wxftDyo.getString("vouchertype");
            String voucherremark = wxftDyo.getString("voucherremark");
            BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
            // 申报项目
            long sbxm1 = wxftDyo.getLong("sbxm");
            // 未分摊的申报项目是必填的，如果没填写说明是脏数据
            if (sbxm1 == 0) {
                return null;
            }
            // Category "sjfy" with amount 50 gives sjfy = 50 and zero in the eight other columns;
            // a cost id absent from the map leaves all nine at zero.
            String filed = GxFzzEditUtils.costIdmap.get(cost);
            BigDecimal ryrgfy = "ryrgfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtrfy = "zjtrfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfyycqdtfy = "zjfyycqdtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctxfy = "wxzctxfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal sjfy = "sjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zbtsfyysyfy = "zbtsfyysyfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qtfy = "qtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjnwbyjkffy = "wtjnwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwwbyjkffy = "wtjwwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    ryrgfy, zjtrfy, zjfyycqdtfy, wxzctxfy, sjfy, zbtsfyysyfy, qtfy, wtjnwbyjkffy, wtjwwbyjkffy};
        };
        // Computes the amount the same way as the Yf mapper: a rounded ratio share, or the full
        // amount minus the rounded shares of the group's other ratios for the largest-ratio row.
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap,otherFtblForAdjuest) -> {
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String vouchertype = dftDyo.getString("vouchertype");
            String voucherremark = dftDyo.getString("voucherremark");
            //获取共用相同分摊比例的其他比例
            List<BigDecimal> otherRatios =otherFtblForAdjuest.get(ftBlDyo.getLong("id"));
            BigDecimal balancelocalcurrency;
            // Example with no other ratios: 1000.00 × 0.3333 = 333.33 after 2-place half-up
            // rounding.
            if (CollectionUtils.isEmpty(otherRatios)){
                // 分摊后的金额
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
            }else {
                //其他分摊的比例*原始金额之和，由原始金额扣除
                BigDecimal otherFtSum = dftDyo.getBigDecimal("balancelocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("balancelocalcurrency").subtract(otherFtSum);
            }
            // 匹配研发项目id
            long devproject = ftBlDyo.getLong("devproject");
            // 匹配申报项目
            Long sbxm1 = yfxmIdSbxmIdMap.get(devproject);
            // Returns null when the ratio row's project is missing from the summary map.
            if (sbxm1 == null) {
                return null;
            }
            // The category comes from the row's cost id only, unlike the Yf mapper, which starts
            // from the parent cost.
            String filed = GxFzzEditUtils.costIdmap.get(cost);
            BigDecimal ryrgfy = "ryrgfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtrfy = "zjtrfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfyycqdtfy = "zjfyycqdtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctxfy = "wxzctxfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal sjfy = "sjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zbtsfyysyfy = "zbtsfyysyfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qtfy = "qtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjnwbyjkffy = "wtjnwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwwbyjkffy = "wtjwwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    ryrgfy, zjtrfy, zjfyycqdtfy, wxzctxfy, sjfy, zbtsfyysyfy, qtfy, wtjnwbyjkffy, wtjwwbyjkffy};
        };
        // The reverse lookup keeps the last entry whose value matches; a code with no entry leaves
        // costId null, and that type's call then has no cost restriction.
        Map<Long, String> costIdmap = GxFzzEditUtils.costIdmap;
        for (String type : GX_TYPE_LIST) {
            Long costId = null;
            for (Map.Entry<Long, String> entry : costIdmap.entrySet()) {
                if (type.equalsIgnoreCase(entry.getValue())) {
                    costId = entry.getKey();
                }
            }
            // Each call reruns every query with only costId changing, and the result blocks follow
            // GX_TYPE_LIST order.
            Collection<Object[]> queryDetail = queryGxDetail(true, showActual, String.valueOf(orgId), startDate, endDate,operationStatus, sbxm,
                    null, costId, rdesdWxFtMapInterface, rdesdFtMapInterface);
            resultList.addAll(queryDetail);
        }
        return resultList;
    }
    /**
     * 查询同一分摊维度下除最大分摊比例外的其他分摊比例，按最大比例所在行id归集
     */
    public static Map<Long,List<BigDecimal>> queryOtherFtblForAdjuest(Long orgId, Date startDate, Date endDate,String operationStatus,String sbxmPurpose){
        // Keys are ratio-row ids, and each value lists the other ratios in that row's group.
        Map<Long,List<BigDecimal>> map = new HashMap<>(8);
        String ftblTableName = null;
        // "gqrd" and "jjkc" pick the two ratio tables, with "_tp" in EDIT mode; any other purpose
        // leaves the table name null.
        if ("gqrd".equalsIgnoreCase(sbxmPurpose)){
            ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_ftbl_tp" : "rdesd_fzz_gx_ftbl";
        }else  if ("jjkc".equalsIgnoreCase(sbxmPurpose)){
            ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_ftbl_tp" : "rdesd_fzz_ftbl";
        }
        // All ratio rows of the org and exact period are read, so a group can span several
        // projects.
        QFilter filter1 = new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // Sorting by project id fixes which rows come first in each group.
        DynamicObjectCollection ftBlDyos = QueryServiceHelper.query(
                ftblTableName,
                "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,shareratio,month,gatherendtime,ftrule",
                filter1.toArray(),
                "devproject.id asc"
        );
        //查找多个分摊比例的情况
        Set<String> keys = ftBlDyos.stream().map(FzzQueryUtils::getFtKey).collect(Collectors.toSet());
        //包含最大分摊比例的行的其他行的比例
        for (String key : keys) {
            // Each key rescans the whole list, so the work grows with groups × rows.
            List<DynamicObject> list = ftBlDyos.stream().filter(m -> key.equals(getFtKey(m))).collect(Collectors.toList());
            // Every key comes from at least one row, so this list is never empty in practice; the
            // check only guards the get below.
            if (CollectionUtils.isEmpty(list)){
                continue;
            }
            //获取最大分摊比例
            DynamicObject dyo = list.stream().max(Comparator.comparing(o1 -> o1.getBigDecimal("shareratio"))).get();
            // Stream.max keeps the first of equal ratios, so on a tie the row earliest in
            // project-id order is the one that absorbs the remainder.
            long id =dyo.getLong("id");
            //提取最大分摊比例所在行之外的其他分摊比例
            List<BigDecimal> otherRatioList =  list.stream().filter(m -> m.getLong("id") != id).map(m -> m.getBigDecimal("shareratio")).collect(Collectors.toList());
            // Only the largest row of each group is stored; the other rows of the group have no
            // entry and use plain multiplication.
            map.put(id,otherRatioList);
        }
        return map;
    }
    /**
     * Joins month, share type, grouping dimension and the value of the field that dimension names
     * with "#": month "3", share type "A", dimension "g" and field value "C01" give "3#A#g#C01".
     * Month and share type must be non-null, because concat is called on each.
     */
    public static String getFtKey(DynamicObject m) {
        return m.getString("month").concat("#").concat(m.getString("sharetype")).concat("#").concat(m.getString("groupdime")).concat("#").concat(m.getString(GroupdimeMapEnum.getEnumByGroupDime(m.getString("groupdime"))));
    }

}
