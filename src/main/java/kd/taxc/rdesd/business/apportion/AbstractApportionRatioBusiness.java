/*
 * Builds monthly apportionment-ratio records for one tax organisation and period, with the
 * concrete tables and the purpose supplied by subclasses. generateApportionRatio runs the steps in
 * a fixed order. queryApportionRule reads enabled private rules and public rules shared to the
 * organisation, filling a dimension-to-share-type map and a "dimension#shareType" to rule-entry-id
 * map. saveLeftTree rewrites the tree table from the first map and deleteData clears the temp
 * ratio table. Only when the link table holds qualifying rows does generateData aggregate weights
 * through saveRatioTpTable into one shared list, make each ratio group sum to one, and save it in
 * a single call.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;
import kd.taxc.rdesd.common.util.ApportionRatioUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every query, delete and save below takes its entity name or purpose text from the abstract
 * getters, so a subclass decides which tables are read and written and which rule purpose is
 * matched.
 */
public abstract class AbstractApportionRatioBusiness {
    private static final Log logger = LogFactory.getLog(AbstractApportionRatioBusiness.class);
    /**
     * 单据关联表-主表
     */
    public abstract String getWftTpTable();

    /**
     * 分摊比例，左侧树暂存表
     */
    public abstract String getFtblTreeTable();

    /**
     * 分摊比例，右侧内容暂存表
     */
    public abstract String geFtblTpTable();

    /**
     * 分摊比例，上述暂存表处理完的正式表
     */
    public abstract String getFtblTable();

    /**
     * 报税项目用途
     */
    public abstract String getSbXmPurpose();
    /**
     * 生成各项分摊比例数据
     */
    public void generateApportionRatio(Long orgId, Date startDate, Date endDate) {
        // The elapsed time is logged only when generation runs to the end, so the early return
        // below skips the log.
        long time = System.currentTimeMillis();
        //1、规则取数
        Map<String, Set<Long>> groupMap = new HashMap<>(8);
        // groupMap is filled as a side effect of this call while the rule-id map is returned, so
        // the tree, the ratio records and their ftrule values all come from the same rule query.
        Map<String, List<Long>> ftAccessIdsMap = queryApportionRule(orgId, groupMap);
        //2、前端左侧树数据存储
        saveLeftTree(orgId, startDate, endDate, groupMap);
        //3、先删除tpTable,后insert右侧分摊比例数据
        deleteData(orgId, startDate, endDate);
        //4、单据关联表中有无内资非皆归集项目数据
        boolean isNeedFt = queryNeedFtFzzmxWft(orgId, startDate, endDate);
        // On this return the tree has already been rewritten and the temp ratio rows for the
        // period deleted, so the period is left with no ratio rows.
        if (!isNeedFt) {
            return;
        }

        generateData(orgId, startDate, endDate, groupMap, ftAccessIdsMap);
        long costTime = System.currentTimeMillis() - time;
        logger.info("生成分摊比例耗时:"+costTime);
    }

    /**
     * Deleting before generating lets a rerun for the same organisation and period replace its
     * rows rather than add duplicates.
     */
    private void deleteData(Long orgId, Date startDate, Date endDate) {
        //按组织id、开始日期、结束日期删除已生成的分摊比例数据
        QFilter delFilter = new QFilter("skssqq", "=", startDate);
        delFilter.and("skssqz", "=", endDate);
        delFilter.and("taxorg", "=", orgId);
        //先删除分摊比例暂存表
        DeleteServiceHelper.delete(geFtblTpTable(), new QFilter[]{delFilter});

        //再删除本组织下开始日期、结束日期为空的数据
        QFilter nullFilter = new QFilter("skssqq", "is null", null).and("skssqz", "is null", null).and("taxorg", "=", orgId);
        // This second delete ignores the requested period and removes every row of the
        // organisation whose skssqq and skssqz are both empty.
        DeleteServiceHelper.delete(geFtblTpTable(), nullFilter.toArray());
    }

    /**
     * 根据属性【单据关联、是否在分摊比例上、是否基础项目】字段，判断是否需要生成分摊比例数据
     * 在分摊比例上：0无  1有
     * 基础项目：0不是；1是
     */
    private boolean queryNeedFtFzzmxWft(Long orgId, Date startDate, Date endDate) {
        // Period bounds are matched by equality, so link rows saved with other start or end dates
        // do not count.
        QFilter mainFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // withinallocate is compared as the text "1" and baseproject as the number 0, following
        // the value meanings in the Javadoc above.
        QFilter withinallocateQ = new QFilter("withinallocate", "=", "1");
        QFilter baseprojectQ = new QFilter("baseproject", "=", 0L);
        return QueryServiceHelper.exists(getWftTpTable(), new QFilter[]{mainFilter, withinallocateQ, baseprojectQ});
    }

    /**
     * 保存左侧分摊规则树结构数据
     */
    private void saveLeftTree(Long orgId, Date startDate, Date endDate, Map<String, Set<Long>> groupMap) {
        //先删除左侧树结构，再执行保存数据
        QFilter filter = new QFilter("taxorg", "=", orgId);
        // The old tree is matched on exact startdate and enddate and removed first, so each period
        // keeps only the tree of the latest run.
        filter.and("startdate", "=", startDate).and("enddate", "=", endDate);
        DeleteServiceHelper.delete(getFtblTreeTable(), new QFilter[]{filter});
        List<DynamicObject> saveDyoList = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> setEntry : groupMap.entrySet()) {
            String key = setEntry.getKey();
            Set<Long> shareType = setEntry.getValue();
            // One header record per dimension key; its entry rows hold that key's share types,
            // which come from a Set and so hold no duplicates.
            DynamicObject leftTreeDyo = new DynamicObject(EntityMetadataCache.getDataEntityType(getFtblTreeTable()));
            leftTreeDyo.set("taxorg", orgId);
            leftTreeDyo.set("startdate", startDate);
            leftTreeDyo.set("enddate", endDate);
            leftTreeDyo.set("groupdime", key);
            DynamicObjectCollection entryentity = leftTreeDyo.getDynamicObjectCollection("entryentity");
            DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
            for (Long row : shareType) {
                DynamicObject entry = new DynamicObject(entryentityType);
                entry.set("sharetype", row);
                entryentity.add(entry);
            }
            saveDyoList.add(leftTreeDyo);
        }
        // With no rules found nothing is saved, but the existing tree for the period has still
        // been deleted above.
        if (!saveDyoList.isEmpty()) {
            SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按组织查询分摊比例规则
     */
    private Map<String, List<Long>> queryApportionRule(Long orgId, Map<String, Set<Long>> groupMap) {
        // Keys are the dimension and share-type id joined by "#", such as "costcenter#42"; a key
        // collects the entry ids of every matching rule row, and saveRatioTpTable turns them into
        // the ftrule text.
        Map<String, List<Long>> ftAccessIdsMap = new HashMap<>(8);
        //1、查询本组织数据
        QFilter ftgzPrivateFilter = new QFilter("org", "=", orgId)
                .and(new QFilter("enable", "=", Boolean.TRUE))
                .and(new QFilter("ruletype", "=", "private"))
                .and("purpose", "like", "%" + getSbXmPurpose() + "%");

        //2、公用分摊规则：分配方案分享
        //先查出分享给本组织的规则
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", "=", orgId);
        // Only sharing-plan lines of type fyftgz that name this organisation are read; their rule
        // ids limit which public rules apply.
        shareFilter.and("planentity.ruleentity.type", "=", "fyftgz");
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid",
                new QFilter[]{shareFilter});
        Set<Long> shareRuleIdSet = new HashSet<>(ruleSharing.size());
        for (DynamicObject info : ruleSharing) {
            long ruleid = info.getLong("ruleid");
            shareRuleIdSet.add(ruleid);
        }
        // Public rules are not filtered by org; they qualify through the shared rule ids, while
        // private rules must belong to the organisation itself.
        QFilter ftgzPublicFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("ruletype", "=", "public"))
                .and("purpose", "like", "%" + getSbXmPurpose() + "%")
                .and("id", "in", shareRuleIdSet);
        // A rule entry is read if it is an enabled private rule of the organisation or an enabled
        // shared public rule, each with the purpose found as a substring through like.
        QFilter qFilter = ftgzPrivateFilter.or(ftgzPublicFilter);
        String selectFields = "entryentity.id ,entryentity.groupdime as groupdime," +
                "entryentity.sharetype as sharetype,entryentity.sharetype as sharetypeid";
        DynamicObjectCollection rdesdRuleFyftgz = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields, new QFilter[]{qFilter});
        // Each rule entry row adds its share type to the set for its dimension and its entry id to
        // the list for its dimension and share type.
        for (DynamicObject info : rdesdRuleFyftgz) {
            String groupDime = info.getString("groupdime");
            Long shareTypeId = info.getLong("sharetypeid");
            if (groupMap.containsKey(groupDime)) {
                groupMap.get(groupDime).add(shareTypeId);
            } else {
                Set<Long> set = new HashSet<>(2);
                set.add(shareTypeId);
                groupMap.put(groupDime, set);
            }

            // For example, dimension "taxorg" with share type 7 gives the key "taxorg#7", the same
            // form saveRatioTpTable looks up.
            String key = groupDime + "#" + shareTypeId;
            long accessConfigId = info.getLong("entryentity.id");
            if (ftAccessIdsMap.containsKey(key)) {
                ftAccessIdsMap.get(key).add(accessConfigId);
            } else {
                List<Long> ids = new ArrayList<>(2);
                ids.add(accessConfigId);
                ftAccessIdsMap.put(key, ids);
            }
        }
        return ftAccessIdsMap;
    }

    /**
     * 根据不同公用分摊规则生成分摊比例数据
     */
    private void generateData(Long orgId, Date startDate, Date endDate, Map<String, Set<Long>> groupMap, Map<String, List<Long>> ftAccessIdsMap) {
        // Records from every dimension and share-type pair gather here first, because the
        // sum-to-one step and the single save work on the whole list.
        List<DynamicObject> saveDyoList = new ArrayList<>(16);
        QFilter orgFilter = new QFilter("taxorg", "=", orgId);
        // Only detail rows lying wholly inside the period are read: startdate not before startDate
        // and enddate not after endDate.
        orgFilter.and("startdate", ">=", startDate).and("enddate", "<=", endDate);
        // A share type equal to this id is taken from the work-hours detail, where workhours
        // serves as the weight; every other share type uses the project apportion detail.
        long rdHours = 1579822450672404480L;
        //分享方式为工时分摊时的规则Id，取研发人员工时明细
        Map<Long, Long> yfmxSbxmIdMap = FzzEditUtils.getYfmxSbxmIdMap(orgId, startDate, endDate, getSbXmPurpose());
        Map<Long, String> yfxmPaytypeMap = new HashMap<>(8);
        QFilter qFilter = new QFilter("org", "=", orgId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx", "id,paytype,gatherendtime", qFilter.toArray());
        // The paytype map is filled only for purpose "jjkc" and stays empty otherwise;
        // saveRatioTpTable reads it only for that purpose. On duplicate ids the first value is
        // kept.
        if ("jjkc".equalsIgnoreCase(getSbXmPurpose())) {
            yfxmPaytypeMap = dynamicObjects.stream()
                    .collect(Collectors.toMap(
                            item -> item.getLong("id"),
                            item -> item.getString("paytype"),
                            (existing, replacement) -> existing));
        }
        // Projects without gatherendtime are left out; the rest map to their year and month
        // formatted as YYYYMM and parsed to an int, the same form used for the month field.
        Map<Long, Integer> yfxmGatherEndTimeMap = dynamicObjects.stream()
                .filter(item -> item.getDate("gatherendtime") != null) // 过滤掉空值
                .collect(Collectors.toMap(
                        item -> item.getLong("id"),
                        item -> Integer.parseInt(DateUtils.format(item.getDate("gatherendtime"), DateUtils.YYYYMM)),
                        (existing, replacement) -> existing));

        // The finally block closes every open DataSet even when a query or grouping throws, so
        // none are left open across failures.
        try {
            for (Map.Entry<String, Set<Long>> entry : groupMap.entrySet()) {
                //根据口径维度+分享方式得到分摊比例数据
                String groupDime = entry.getKey();
                Set<Long> shareTypeSet = entry.getValue();
                for (Long shareType : shareTypeSet) {
                    //工时分摊取研发工时明细，其他分享方式取项目分摊明细
                    if (shareType.equals(rdHours)) {
                        //分享方式 ：工时分摊的数据
                        QFilter rdFilter = new QFilter("sharetype", "=", rdHours);
                        String rdHoursFields = "startdate,enddate,taxorg,costcenter,personno,personname,devproject,workhours as weight";
                        DataSet rdHoursDetail = QueryServiceHelper.queryDataSet(getClass().getName(), "tdm_rd_workhours_detail",
                                rdHoursFields, new QFilter[]{orgFilter, rdFilter}, null);
                        // groupdate is built as year, "-", month, the text saveRatioTpTable splits
                        // on "-" to rebuild the month bounds.
                        rdHoursDetail = rdHoursDetail.addField("concat(year(startdate),'-',month(startdate))", "groupdate");

                        //先选择口径维度、研发项目、groupdate。员工维度额外按员工姓名分组。
                        String[] groupFields;
                        // For the staff dimension rows are also grouped by personname, so each
                        // person gets a separate record per project and month.
                        if (StringUtil.equalsIgnoreCase(groupDime, GroupdimeMapEnum.STAFFNUMBER.getGroupDime())) {
                            groupFields = new String[]{GroupdimeMapEnum.getEnumByGroupDime(groupDime), "personname", "devproject", "groupdate"};
                        } else {
                            //非员工维度处理方法
                            groupFields = new String[]{GroupdimeMapEnum.getEnumByGroupDime(groupDime), "devproject", "groupdate"};
                        }
                        // copy() gives each of the two groupings its own pass over the same
                        // queried rows.
                        DataSet copyData = rdHoursDetail.copy();
                        copyData = copyData.groupBy(groupFields).sum("weight").finish();

                        //再选择口径维度、groupdate，主要是用来赋口径维度的总权重，是为了按项目维度算口径维度比例
                        String[] groupTotalFields = new String[]{GroupdimeMapEnum.getEnumByGroupDime(groupDime), "groupdate"};
                        DataSet copyTotalData = rdHoursDetail.copy();
                        copyTotalData = copyTotalData.groupBy(groupTotalFields).sum("weight").finish();
                        saveRatioTpTable(copyData, copyTotalData, orgId, startDate, endDate, groupDime, shareType,
                                saveDyoList, yfmxSbxmIdMap, ftAccessIdsMap, yfxmPaytypeMap, yfxmGatherEndTimeMap);
                    } else {
                        //根据开始日期，结束日期，组织id，分享方式,生成数据
                        QFilter ftFilter = new QFilter("sharetype", "=", shareType);
                        String ftFields = "startdate,enddate,devproject,weight,taxorg,costcenter";
                        DataSet proApportionDetail = QueryServiceHelper.queryDataSet(getClass().getName(), "tdm_pro_apportion_detail",
                                ftFields, new QFilter[]{orgFilter, ftFilter}, null);
                        proApportionDetail = proApportionDetail.addField("concat(year(startdate),'-',month(startdate))", "groupdate");

                        //先选择口径维度、研发项目、groupdate
                        String[] groupFields = new String[]{GroupdimeMapEnum.getEnumByGroupDime(groupDime), "devproject", "groupdate"};
                        DataSet copyData = proApportionDetail.copy();
                        copyData = copyData.groupBy(groupFields).sum("weight").finish();

                        //再选择口径维度、groupdate，主要是用来赋口径维度的总权重，是为了按项目维度算口径维度比例
                        String[] groupTotalFields = new String[]{GroupdimeMapEnum.getEnumByGroupDime(groupDime), "groupdate"};
                        DataSet copyTotalData = proApportionDetail.copy();
                        copyTotalData = copyTotalData.groupBy(groupTotalFields).sum("weight").finish();
                        saveRatioTpTable(copyData, copyTotalData, orgId, startDate, endDate, groupDime, shareType,
                                saveDyoList, yfmxSbxmIdMap, ftAccessIdsMap, yfxmPaytypeMap, yfxmGatherEndTimeMap);
                    }
                }
            }
        } finally {
            Algo.closeAllDataSet();
        }

        if (!saveDyoList.isEmpty()) {
            //处理分摊比例数据总和是1的问题
            Set<String> keys = saveDyoList.stream().map(FzzQueryUtils::getFtKey).collect(Collectors.toSet());
            for (String key : keys) {
                List<DynamicObject> list = saveDyoList.stream().filter(item -> key.equals(FzzQueryUtils.getFtKey(item))).collect(Collectors.toList());
                BigDecimal sum = list.stream().map(row -> row.getBigDecimal("shareratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                //找出其中最大值
                DynamicObject dyo = list.stream().max(Comparator.comparing(item -> item.getBigDecimal("shareratio"))).get();
                // Example: three equal weights each round to 0.333333, summing to 0.999999, so the
                // chosen record becomes 1 - 0.666666 = 0.333334 and the set sums to exactly one.
                if (BigDecimal.ONE.compareTo(sum) != 0) {
                    // The other records are found by id, which saveRatioTpTable assigns to each
                    // record before saving, so the ids tell them apart.
                    BigDecimal otherSum = list.stream().filter(item -> item.getLong("id") != dyo.getLong("id"))
                            .map(row -> row.getBigDecimal("shareratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    dyo.set("shareratio", BigDecimal.ONE.subtract(otherSum));
                }
            }
            // All records are saved in one call after the adjustment, so the stored ratios are the
            // adjusted ones.
            DynamicObject[] objects = SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
            logger.info("生成分摊比例条数：{}", objects.length);
        }
    }

    /**
     *
     * @param data   根据口径维度、研发项目分组
     * @param totalData 根据口径维度分组的所有数据
     * @param orgId 当前组织id
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param groupDime 口径维度
     * @param shareType 分摊方式
     * @param saveDyoList 保存集合
     * @param yfmxSbxmIdMap 研发明细的报税项目，设置到分摊比例上
     * @param ftAccessIdsMap 用于界面过滤显示
     * @param yfxmPaytypeMap 研发项目的支付类型
     * @param yfxmGatherEndTimeMap 研发项目的归集截止年月
     */
    private void saveRatioTpTable(DataSet data, DataSet totalData, Long orgId, Date startDate, Date endDate,
                                  String groupDime, Long shareType, List<DynamicObject> saveDyoList,
                                  Map<Long, Long> yfmxSbxmIdMap, Map<String, List<Long>> ftAccessIdsMap, Map<Long, String> yfxmPaytypeMap, Map<Long, Integer> yfxmGatherEndTimeMap) {
        // The key is the dimension value and groupdate concatenated with no separator; the lookup
        // further down builds it the same way.
        Map<String, BigDecimal> weightSumMap = new HashMap<>(16);
        for (Row row : totalData) {
            weightSumMap.put((row.getString(GroupdimeMapEnum.getEnumByGroupDime(groupDime)) + row.getString("groupdate")),
                    row.getBigDecimal("weight"));
        }

        // Records are gathered per call and appended to the shared list only at the end, and only
        // when there is at least one.
        Set<DynamicObject> curSaveList = new HashSet<>(16);
        for (Row row : data) {
            DynamicObject ftblDyo = new DynamicObject(EntityMetadataCache.getDataEntityType(geFtblTpTable()));
            String groupDate = row.getString("groupdate");
            // groupdate splits into year and month, which give the first and last day stored as
            // the record's start and end dates.
            String[] split = groupDate.split("-");
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]);
            //生效起始日期
            Date firstDay = ApportionRatioUtils.getFirstDay(year, month);
            // The id is set here, not on save, because the sum-to-one step in generateData
            // compares records by id before anything is saved.
            ftblDyo.set("id", DBUtils.getLongId(getFtblTable()));
            ftblDyo.set("startdate", firstDay);

            //生成结束日期
            Date lastDay = ApportionRatioUtils.getLastDay(year, month);
            ftblDyo.set("enddate", lastDay);
            // groupKey has the form dimension, "_", share type; the staff case sets the same form
            // explicitly.
            String groupKey = groupDime + "_" + shareType;
            // Only the staffnumber, taxorg and costcenter dimensions set groupdime; any other
            // value leaves groupdime and the person and cost-center fields unset.
            switch (groupDime) {
                //口径维度为：员工
                case "staffnumber":
                    ftblDyo.set("groupdime", groupDime);
                    ftblDyo.set("personno", row.getString("personno"));
                    ftblDyo.set("personname", row.getString("personname"));
                    groupKey = "staffnumber_" + shareType;
                    break;
                //口径维度为：组织
                case "taxorg":
                    ftblDyo.set("groupdime", groupDime);
                    break;
                //口径维度为：成本中心
                case "costcenter":
                    ftblDyo.set("groupdime", groupDime);
                    ftblDyo.set("costcenter", row.getLong("costcenter"));
                    break;
                default:
                    break;
            }
            ftblDyo.set("taxorg", orgId);
            ftblDyo.set("devproject", row.getLong("devproject"));

            Long sbxmId = yfmxSbxmIdMap.get(row.getLong("devproject"));
            ftblDyo.set("sbxm", sbxmId);
            ftblDyo.set("sharetype", shareType);

            //口径维度权重，权重之和，占比三者关系。占比=权重/权重之和
            BigDecimal weight = row.getBigDecimal("weight");
            ftblDyo.set("weight", weight);
            ftblDyo.set("groupkey", groupKey);
            // A missing total leaves both weightsum and shareratio null.
            BigDecimal weightSum = weightSumMap.get(row.getString(GroupdimeMapEnum.getEnumByGroupDime(groupDime)) + groupDate);
            ftblDyo.set("weightsum", weightSum);
            // Ratio = weight / total, to six decimals with HALF_UP; weights 3 and 1 under a total
            // of 4 give 0.750000 and 0.250000.
            ftblDyo.set("shareratio", (null != weightSum) ? weight.divide(weightSum, 6, RoundingMode.HALF_UP) : null);

            ftblDyo.set("skssqq", startDate);
            ftblDyo.set("skssqz", endDate);

            // month holds the record's month as a YYYYMM number, taken from its last day.
            int dateParse = Integer.parseInt(DateUtils.format(lastDay, DateUtils.YYYYMM));
            ftblDyo.set("month", dateParse);

            // 设置项目归集截止日期：gatherendtime
            Integer gatherEndTime = yfxmGatherEndTimeMap.get(row.getLong("devproject"));
            if (gatherEndTime != null) {
                ftblDyo.set("gatherendtime", gatherEndTime);
            }
            if ("jjkc".equalsIgnoreCase(getSbXmPurpose())) {
                String paytype = yfxmPaytypeMap.get(row.getLong("devproject"));
                if (StringUtils.isNotEmpty(paytype)) {
                    ftblDyo.set("paytype", paytype);
                }
            }
            // The ids are deduplicated, sorted and joined with "#", so ids [12, 5, 12] give ftrule
            // "5#12"; without any ids ftrule stays unset.
            String key = groupDime + "#" + shareType;
            List<Long> ftRuleIds = ftAccessIdsMap.get(key);
            if (!CollectionUtils.isEmpty(ftRuleIds)) {
                List<String> ftrules = ftRuleIds.stream().distinct().sorted().map(String::valueOf).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(ftrules)) {
                    String ftrule = String.join("#", ftrules);
                    ftblDyo.set("ftrule", ftrule);
                }
            }
            curSaveList.add(ftblDyo);
        }
        // An empty data set adds nothing, so a dimension and share type without detail rows
        // produce no records.
        if (CollectionUtils.isEmpty(curSaveList)) {
            return;
        }
        saveDyoList.addAll(curSaveList);
    }
}
