/*
 * Builds research-expense auxiliary-ledger detail rows for one organization and period. deleteData
 * clears earlier rows for that period, and runEngine builds new rows and hands them to a
 * background save task. Building merges the org's private expense-gathering rules with rules
 * shared to it and loads allocation rules. A gathering task turns the period's valid detail
 * records into rows, then an allocation task records which allocation rules touched each
 * table/source pair. Rows matched there are flagged with a sorted rule-id string, and source ids
 * gathered or allocated more than once per table go to FzzEditUtils.setWftStatus for status
 * marking.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.RdesdPartitionSaveTask;

/**
 * 第二步归集费用取数引擎
 * 规则包含私享规则与共享母公司规则
 */
public  class YfDataGatherEngine extends AbstractDataGatherEngine  {

    private final static Log logger = LogFactory.getLog(YfDataGatherEngine.class);
    /**
     * Field list used by both rule loads in queryFygjRules, so any entry field read from a loaded
     * rule must be reachable from these paths.
     */
    private static final String FYGJ_FILED = "id,ruletype,entryentity.id, entryentity.costtype, entryentity.paytype, entryentity.table, entryentity.filtercondition,entryentity.conditionjson,entryentity.baseondepr,entryentity.jsbl";

    @Override
    public String getTemplateType() {
        return "HZB001";
    }

    @Override
    public void deleteData(EngineModel model) {
        // Rows are matched by equality on both period bounds, so only rows stored with exactly
        // this start and end for this tax org are deleted; a non-numeric org id throws
        // NumberFormatException before any delete.
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate2(model.getStartDate());
        Date endDate = DateUtils.stringToDate2(model.getEndDate());
        QFilter orgFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate)
                .and(new QFilter("skssqz", QCP.equals, endDate));

        DeleteServiceHelper.delete("rdesd_fzzmx_wft_tp", new QFilter[]{orgFilter, skssqqzFilter});
    }

    @Override
    public List<DynamicObject> runEngine(EngineModel engineModel) {
        try {
            long start = System.currentTimeMillis();
            List<DynamicObject> dyoList = calFzzMxList(engineModel);
            long gjCostTime = System.currentTimeMillis() - start;
            logger.info("拼接第二步归集费用耗时：{},获取数据条数{}", gjCostTime, dyoList.size());
            // The save is submitted without waiting for it, so the list is returned and the total
            // time is logged before persistence has finished.
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(dyoList));
            long costTime = System.currentTimeMillis() - start;
            logger.info("组织：{},所属期：{},{}结束执行取数引擎，耗时：{}", engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), costTime);
            return dyoList;
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("取数出现异常:" + exceptionStackTraceMessage);
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * 计算辅助账明细数据
     */
    private List<DynamicObject> calFzzMxList(EngineModel engineModel) throws Exception {
        long time = System.currentTimeMillis();

        //步骤1：获取所有相关取数配置数据
        List<DynamicObject> ruleList =  queryFygjRules(Long.parseLong(engineModel.getOrgId()));
        // The "jjkc" key is also passed when loading detail records below, so rules and records
        // come from the same category.
        List<DynamicObject> fyftgzList = FzzEditUtils.queryAllocateRules(Long.parseLong(engineModel.getOrgId()),"jjkc");
        logger.info("步骤1：获取所有相关取数配置结束,获得取数规则条数：{},获得分摊规则条数：{},耗时{}",
                ruleList.size(),fyftgzList.size(), System.currentTimeMillis() - time);
        // With no gathering rules the method returns an empty list before any detail query, and
        // the allocation rules just loaded go unused.
        if (CollectionUtils.isEmpty(ruleList)){
            return new ArrayList<>();
        }

        time = System.currentTimeMillis();
        //获取所属期内有效的明细数据进行取数
        Date start = DateUtils.stringToDate2(engineModel.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(engineModel.getEndDate(), "yyyy-MM-dd");
        List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(engineModel.getOrgId()), start, end,true,true, "jjkc");


        //步骤2：费用归集数据填充
        YfExpenseGatherTask task = new YfExpenseGatherTask(engineModel, ruleList, yfmxList);
        // Gathering results are collected from the futures before allocation starts;
        // task.gatherTableIdsMap is read further down and is only complete once this step has
        // finished.
        List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(task);
        List<DynamicObject> fzzMxList = getFutureList(submitReturnFuture);

        //步骤3：费用分摊数据填充
        ExpenseFtTask ftTask = new ExpenseFtTask(engineModel, fyftgzList);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ftTask);
        // Allocation results are discarded; only the maps filled inside ftTask are used, so
        // waiting here is what makes those maps safe to read.
        getFutureList(futures);
        // 合并"表id#分摊规则id"与来源id的对应关系
        for (Map.Entry<String, List<Long>> entry : ftTask.ftStrTableIdsMap.entrySet()) {
            String[] split = entry.getKey().split("#");
            Long tableId = Long.parseLong(String.valueOf(split[0]));
            Long ftRuleId = Long.parseLong(String.valueOf(split[1]));
            List<Long> sourceTableIds = entry.getValue();
            if (ftTask.ftTableIdsMap.containsKey(tableId)) {
                ftTask.ftTableIdsMap.get(tableId).addAll(sourceTableIds);
            } else {
                ftTask.ftTableIdsMap.put(tableId, sourceTableIds);
            }
            for (Long sourceId : sourceTableIds) {
                String key = tableId + "#" + sourceId;
                if (ftTask.tableFtIdsMap.containsKey(key)) {
                    ftTask.tableFtIdsMap.get(key).add(ftRuleId);
                } else {
                    Set<Long> longs = new HashSet<>(2);
                    longs.add(ftRuleId);
                    ftTask.tableFtIdsMap.put(key, longs);
                }
            }
        }
        for (DynamicObject fzzWftMx : fzzMxList) {
            // This key must match the "tableId#sourceId" form built above, so the row's table
            // field has to hold the numeric table id as a string.
            String key = fzzWftMx.getString("table") + "#" + fzzWftMx.getString("sourceid");
            Set<Long> ftRuleIds = ftTask.tableFtIdsMap.get(key);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ftRuleIds)) {
                continue;
            }
            fzzWftMx.set("withinallocate", "1");
            // Ids are sorted numerically so the same rule set always gives the same string; rules
            // {12, 3} become "3#12".
            List<String> collect = ftRuleIds.stream().sorted().map(String::valueOf).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                String ftrule = String.join("#", collect);
                fzzWftMx.set("ftrule", ftrule);
            }
        }

        //找出每张表中被重复归集、重复分摊的来源id
        HashMap<Long, List<Long>> duplicateGatherIdsMap = new HashMap<>(8);
        // HashMultiset counts each source id, so ids [4, 4, 9] give {4}. Tables with no repeated
        // id are left out of the map.
        task.gatherTableIdsMap.forEach((tableId, ids) -> {
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ids).entrySet().stream().filter(w -> w.getCount() > 1)
                    .map(Multiset.Entry::getElement).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(duplicateIds)) {
                return;
            }
            duplicateGatherIdsMap.put(tableId, new ArrayList<>(duplicateIds));
        });
        HashMap<Long, List<Long>> duplicateFtIdsMap = new HashMap<>(8);
        // A source id repeats here when several allocation rules cover it for the same table,
        // because the merge above appends each rule's source list.
        ftTask.ftTableIdsMap.forEach((tableId, ids) -> {
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ids).entrySet().stream().filter(w -> w.getCount() > 1)
                    .map(Multiset.Entry::getElement).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(duplicateIds)) {
                return;
            }
            duplicateFtIdsMap.put(tableId, new ArrayList<>(duplicateIds));
        });

        // 给所有明细数据设置状态标识
        FzzEditUtils.setWftStatus(fzzMxList, duplicateGatherIdsMap, duplicateFtIdsMap);
        logger.info("步骤2：获取辅助账明细记录{}条，耗时：{}", fzzMxList.size(), (System.currentTimeMillis() - time));
        return fzzMxList;
    }

    /**
     * 查询并合并私享和共享的规则
     *
     */
    private List<DynamicObject>  queryFygjRules(Long orgId) {
        List<DynamicObject> privateEntites = new ArrayList<>(12);
        List<DynamicObject> publicEntites = new ArrayList<>(12);
        // Private rules must belong to this org, be enabled and have ruletype private. The entry
        // rows of all matching headers are flattened into one list.
        QFilter filter = new QFilter("org.id","=", orgId).and(new QFilter("enable","=",true)).
                and(new QFilter("ruletype","=","private"));
        //查询私享费用归集规则
        DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", FYGJ_FILED, new QFilter[]{filter});
        for (DynamicObject dynamicObject : load) {
            //私享的规则entry
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            privateEntites.addAll(entryentity);
        }
        //查询共享母公司的规则
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", QCP.equals,orgId);
        shareFilter.and(new QFilter("planentity.ruleentity.type", QCP.equals, "fygjlx"));
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid",
                new QFilter[]{shareFilter});
        final Set<Long> shareIds = ruleSharing.stream().map(m -> m.getLong("ruleid")).collect(Collectors.toSet());
        // When nothing is shared, the private entries are returned as loaded, without passing
        // through getRuleEntry.
        if (shareIds.isEmpty()) {
            return privateEntites;
        }
        // Shared rule headers are selected only by id and enabled flag, not by org or ruletype.
        QFilter publicFilter = new QFilter("id", QCP.in,shareIds).and(new QFilter("enable", QCP.equals, "1"));
        DynamicObject[] rdesdRuleFyGjgz = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", FYGJ_FILED, new QFilter[]{publicFilter});
        for (DynamicObject dynamicObject : rdesdRuleFyGjgz) {
            //公共的规则entry
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            publicEntites.addAll(entryentity);
        }
        return getRuleEntry(privateEntites, publicEntites);
    }

    //规则归集是私享和共享合并，取共享母公司的时候，私享中不存在的规则（根据费用性质+支付数据来源）
    private List<DynamicObject> getRuleEntry(List<DynamicObject> privateEntites, List<DynamicObject> publicEntites) {
        List<DynamicObject> result = new ArrayList<>(12);
        if (!CollectionUtils.isEmpty(privateEntites)) {
            result.addAll(privateEntites);
        }
        HashSet<String> ruleKeySet = new HashSet<>(12);
        result.forEach(ruleEntry -> {
            String costtype = ruleEntry.getString("costtype.name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey = costtype + "-" + paytype;
            ruleKeySet.add(ruleKey);
        });
        publicEntites.forEach(ruleEntry -> {
            String costtype = ruleEntry.getString("costtype.name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey = costtype + "-" + paytype;
            if (!ruleKeySet.contains(ruleKey)) {
                result.add(ruleEntry);
            }
        });
        return result;
    }
    /**
     * 去除重复的取数规则明细，费用性质+支付数据来源重复的明细全部去除
     */
    private List<DynamicObject> removeDuplicateEntry(List<DynamicObject> ruleEntities) {
        if (ruleEntities == null || ruleEntities.isEmpty()) {
            return new ArrayList<>();
        }
        HashSet<String> dulicateRuleKeySet = new HashSet<>(12);
        HashSet<String> ruleKeySet = new HashSet<>(12);
        ruleEntities.forEach(ruleEntry -> {
            String costtype = ruleEntry.getDynamicObject("costtype").getString("name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey =  costtype + "-" + paytype;
            // The first occurrence of a key only registers it, and each later occurrence marks it
            // as duplicate.
            if(!ruleKeySet.contains(ruleKey)){
                ruleKeySet.add(ruleKey);
            }else{
                dulicateRuleKeySet.add(ruleKey);
            }
        });
        return ruleEntities.stream().filter(ruleEntry->{
          String costtype = ruleEntry.getDynamicObject("costtype").getString("name");
           String paytype = ruleEntry.getString("paytype");
           String ruleKey =  costtype + "-" + paytype;
           return !(dulicateRuleKeySet.contains(ruleKey));
        }).collect(Collectors.toList());
    }
}
