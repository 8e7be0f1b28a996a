/*
 * Builds the auxiliary-ledger detail rows for one organisation and one declaration period. It
 * loads the organisation's own expense-gathering rule entries and merges in shared ones, with the
 * organisation's own entries winning per cost type. It then runs a gathering task and an
 * allocation task on the shared thread pool. The allocation task's result maps link each gathered
 * row to its allocation rule IDs. Source IDs that either task met more than once per table are
 * handed to FzzEditUtils.setWftStatus. runEngine returns the rows and hands the same list to a
 * background save task.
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

public class GxDataGatherEngine extends AbstractDataGatherEngine {

    private final static Log logger = LogFactory.getLog(GxDataGatherEngine.class);
    /**
     * Properties loaded for each rule header and its entry rows; the gathering task and
     * getRuleEntry read entry fields such as costtype, table and jsbl from the loaded objects.
     */
    private static final String FYGJ_FILED = "id,ruletype,entryentity.id, entryentity.costtype, entryentity.table, entryentity.filtercondition,entryentity.conditionjson,entryentity.baseondepr,entryentity.jsbl";

    @Override
    public String getTemplateType() {
        // Template type key this engine reports to the declaration framework.
        return "hnte_fzzhz";
    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate2(model.getStartDate());
        Date endDate = DateUtils.stringToDate2(model.getEndDate());
        QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId));
        // Only rows whose period start and end equal the model's dates exactly are removed, so a
        // record with an overlapping but different period survives.
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));

        DeleteServiceHelper.delete("rdesd_fzzmx_gx_wft_tp", new QFilter[]{orgFilter, skssqqzFilter});
    }

    @Override
    public List<DynamicObject> runEngine(EngineModel engineModel) {
        try {
            long start = System.currentTimeMillis();
            List<DynamicObject> dyoList = calFzzMxList(engineModel);
            long gjCostTime = System.currentTimeMillis() - start;
            logger.info("拼接第二步归集费用耗时：{},获取数据条数{}", gjCostTime, dyoList.size());
            // The save is submitted without waiting, so the caller gets the list back before
            // persistence finishes and a save failure does not reach this try block.
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(dyoList));
            long costTime = System.currentTimeMillis() - start;
            logger.info("组织：{},所属期：{},{}结束执行取数引擎，耗时：{}", engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), costTime);
            return dyoList;
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("取数出现异常:" + exceptionStackTraceMessage);
            // Any failure is logged with its full stack trace and rethrown unchecked, keeping the
            // original as the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public List<DynamicObject> calFzzMxList(EngineModel engineModel) throws Exception {
        long time = System.currentTimeMillis();
        // 1、获取所有相关取数配置
        List<DynamicObject> ruleList = this.queryFygjRules(Long.parseLong(engineModel.getOrgId()));
        // Allocation rules are loaded even when no gathering rule exists; the empty-rule check
        // below then returns before they are used.
        List<DynamicObject> fyftgzList = FzzEditUtils.queryAllocateRules(Long.parseLong(engineModel.getOrgId()),"gqrd");
        logger.info("步骤1：获取所有相关取数配置结束,获得取数规则条数：{},获得分摊规则条数：{},耗时{}", ruleList.size(),fyftgzList.size(), System.currentTimeMillis() - time);
        if (CollectionUtils.isEmpty(ruleList)) {
            return new ArrayList<>();
        }
        time = System.currentTimeMillis();
        // 2、查询有效明细，执行费用归集和分摊
        Date start = DateUtils.stringToDate2(engineModel.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(engineModel.getEndDate(), "yyyy-MM-dd");
        List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(
                Long.parseLong(engineModel.getOrgId())), start, end, true, true,"gqrd");
        GxExpenseGatherTask task = new GxExpenseGatherTask(engineModel, ruleList, yfmxList);
        // Gathering must finish before allocation starts, since later steps read both the rows
        // collected here and task.gatherTableIdsMap.
        List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(task);
        List<DynamicObject> fzzMxList = getFutureList(submitReturnFuture);
        ExpenseFtTask ftTask = new ExpenseFtTask(engineModel, fyftgzList);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ftTask);
        // The allocation futures' values are discarded; only the maps the task filled while
        // running are used below.
        getFutureList(futures);
        // Each key has the form tableId#ftRuleId. For example, key 100#7 with sources [1,2]
        // appends 1 and 2 to ftTableIdsMap[100] and adds rule 7 to tableFtIdsMap entries 100#1 and
        // 100#2.
        for(Map.Entry<String,List<Long>> entry:ftTask.ftStrTableIdsMap.entrySet()){
            String[] split = entry.getKey().split("#");
            // A key without a '#' fails here with an index exception, and a non-numeric part fails
            // in parseLong.
            Long tableId=Long.parseLong(String.valueOf(split[0]));
            Long ftRuleId=Long.parseLong(String.valueOf(split[1]));
            List<Long> sourceTableIds = entry.getValue();
            if (ftTask.ftTableIdsMap.containsKey(tableId)){
                ftTask.ftTableIdsMap.get(tableId).addAll(sourceTableIds);
            }else{
                ftTask.ftTableIdsMap.put(tableId,sourceTableIds);
            }
            for(Long sourceId:sourceTableIds){
                String key = tableId+"#"+sourceId;
                if (ftTask.tableFtIdsMap.containsKey(key)){
                    ftTask.tableFtIdsMap.get(key).add(ftRuleId);
                }
                else{
                    // One set per table#source pair, so the same rule reaching a source twice is
                    // stored once.
                    Set<Long> longs = new HashSet<>(2);
                    longs.add(ftRuleId);
                    ftTask.tableFtIdsMap.put(key,longs);
                }
            }
        }
        HashMap<Long, List<Long>> duplicateGatherIdsMap = new HashMap<Long,List<Long>>(8);
        (task).gatherTableIdsMap.forEach((tableId,ids)->{
            if (CollectionUtils.isEmpty(ids)){
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ids).entrySet().stream().filter(w -> w.getCount() > 1)
                    .map(Multiset.Entry::getElement)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(duplicateIds)){
                return;
            }
            duplicateGatherIdsMap.put(tableId,new ArrayList<>(duplicateIds));
        });
        HashMap<Long, List<Long>> duplicateFtIdsMap = new HashMap<Long,List<Long>>(8);
        // The same duplicate count is applied to the allocation source IDs, so a source claimed by
        // two allocation rules on one table is listed.
        ftTask.ftTableIdsMap.forEach((tableId,ids)->{
            if (CollectionUtils.isEmpty(ids)){
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ids).entrySet().stream().filter(w -> w.getCount() > 1)
                    .map(Multiset.Entry::getElement)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(duplicateIds)){
                return;
            }
            duplicateFtIdsMap.put(tableId,new ArrayList<>(duplicateIds));
        });
        for (DynamicObject fzzWftMx:fzzMxList) {
            // The key matches the tableId#sourceId form built in the loop above, so a row is
            // flagged only when an allocation rule covers its exact source record.
            String key =fzzWftMx.getString("table")+"#"+fzzWftMx.getString("sourceid");
            Set<Long> ftRuleIds = ftTask.tableFtIdsMap.get(key);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(ftRuleIds)){
                continue;
            }
            fzzWftMx.set("withinallocate","1");
            // Rule IDs are sorted numerically before joining, so the set {9,3} always yields "3#9"
            // whatever the set's iteration order.
            List<String> collect = ftRuleIds.stream().sorted().map(String::valueOf).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)){
                String ftrule = String.join("#", collect);
                fzzWftMx.set("ftrule",ftrule);
            }
        }
        // Gathering rows are changed in place, so the returned list carries the allocation flags
        // and whatever status setWftStatus writes.
        FzzEditUtils.setWftStatus(fzzMxList,duplicateGatherIdsMap,duplicateFtIdsMap);
        logger.info("步骤2：获取辅助账明细记录{}条，耗时：{}", fzzMxList.size(), System.currentTimeMillis() - time);
        return fzzMxList;
    }


    /**
     * Returns flattened entry rows, not rule headers. The private query filters enable with a
     * boolean, while the shared query compares it with "1".
     */
    private List<DynamicObject> queryFygjRules(Long orgId) {
        List<DynamicObject> privateEntites = new ArrayList<DynamicObject>(12);
        List<DynamicObject> publicEntites = new ArrayList<DynamicObject>(12);
        // 1、查询组织自有费用归集规则
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter = filter.and(new QFilter("enable", "=", true));
        filter = filter.and(new QFilter("ruletype", "=", "private"));

        DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_rule_gxfygj", GxDataGatherEngine.FYGJ_FILED, new QFilter[]{filter});
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            privateEntites.addAll(entryentity);
        }
        // 2、查询共享规则
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", "=", orgId);
        // Only sharing plans whose rule entries are of type gxgjlx and which list this
        // organisation supply shared rule IDs.
        shareFilter.and("planentity.ruleentity.type", "=", "gxgjlx");
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid", new QFilter[]{shareFilter});
        Set<Long> shareIds = ruleSharing.stream().map(m -> m.getLong("ruleid")).collect(Collectors.toSet());
        if (shareIds.isEmpty()) {
            // With no shared rule IDs, the private entries are returned as they are, without
            // passing through getRuleEntry.
            return privateEntites;
        }
        QFilter publicFilter = new QFilter("id", "in", shareIds);
        publicFilter = publicFilter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] rdesdRuleFyGjgz = BusinessDataServiceHelper.load("rdesd_rule_gxfygj", GxDataGatherEngine.FYGJ_FILED, new QFilter[]{publicFilter});
        for (DynamicObject dynamicObject : rdesdRuleFyGjgz) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            publicEntites.addAll(entryentity);
        }
        // 3、取自有和共享规则，同时存在时自有优先
        List<DynamicObject> ruleEntry = this.getRuleEntry(privateEntites, publicEntites);
        return ruleEntry;
    }

    /**
     * All private entries are kept, including repeats of one cost type. A shared entry is added
     * only if its cost type ID appears in no private entry, and several shared entries with the
     * same cost type are all kept. For example, private [A] and shared [A,B,B] give [A,B,B].
     */
    private List<DynamicObject> getRuleEntry(List<DynamicObject> privateEntites, List<DynamicObject> publicEntites) {
        List<DynamicObject> result = new ArrayList<DynamicObject>(12);
        if (!CollectionUtils.isEmpty(privateEntites)) {
            result.addAll(privateEntites);
        }
        HashSet<String> ruleKeySet = new HashSet<String>(12);
        result.forEach(ruleEntry -> {
            String costId = ruleEntry.getString("costtype.id");
            ruleKeySet.add(costId);
        });
        publicEntites.forEach(ruleEntry -> {
            String costId = ruleEntry.getString("costtype.id");
            if (!ruleKeySet.contains(costId)) {
                result.add(ruleEntry);
            }
        });
        return result;
    }

    /**
     * Unlike getRuleEntry, every entry whose cost type occurs more than once is dropped, not just
     * the later copies. Entries with cost types A, A and B leave only B. A null or empty input
     * gives a new empty list.
     */
    private List<DynamicObject> removeDuplicateEntry(List<DynamicObject> ruleEntities) {
        if (ruleEntities == null || ruleEntities.isEmpty()) {
            return new ArrayList<DynamicObject>();
        }
        HashSet<String> dulicateRuleKeySet = new HashSet<String>(12);
        HashSet<String> ruleKeySet = new HashSet<String>(12);
        ruleEntities.forEach(ruleEntry -> {
            // An entry without a cost type object makes getString fail with a
            // NullPointerException.
            String costId = ruleEntry.getDynamicObject("costtype").getString("id");
            if (!ruleKeySet.contains(costId)) {
                ruleKeySet.add(costId);
            } else {
                dulicateRuleKeySet.add(costId);
            }
        });

        return ruleEntities.stream().filter(ruleEntry -> {
            String costId = ruleEntry.getDynamicObject("costtype").getString("id");
            return !dulicateRuleKeySet.contains(costId);
        }).collect(Collectors.toList());
    }

}
