/*
 * Thread-pool task that resolves data-source record ids for expense apportionment rules. getValue
 * splits the rules into batches of five, and executor handles one batch. For each rule it finds
 * the related accounting orgs for the rule's table in the model's period, then the source ids
 * matching the rule's condition. It stores them in ftStrTableIdsMap under "tableId#ruleId".
 * executor returns an empty list, so callers read that map after the batches finish.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 费用化支出 核实主体关系
 *
 */

public class ExpenseFtTask extends Task<List<DynamicObject>> {
    /**
     * Number of rules per batch; for example, 12 rules become batches of 5, 5 and 2.
     */
    private static final int BATCH_SIZE = 5;
    private List<DynamicObject> rules;

    private EngineModel model;

    /**
     * 表id#分摊规则id : 筛选后的数据源Id
     */
    public ConcurrentHashMap<String, List<Long>> ftStrTableIdsMap = new ConcurrentHashMap<>(8);

    public ConcurrentHashMap<Long, List<Long>> ftTableIdsMap = new ConcurrentHashMap<>(8);

    /**
     * 筛选后的元数据Id:核算主体Id
     */
    public ConcurrentHashMap<String, Set<Long>> tableFtIdsMap = new ConcurrentHashMap<>(32768);

    public ExpenseFtTask(EngineModel model, List<DynamicObject> rules) {
        this.model = model;
        this.rules = rules;

    }


    public List<List<DynamicObject>> getValue() {
        return Lists.partition(rules, BATCH_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> fyftgzList) {
        // An empty or null batch returns at once without querying.
        if (CollectionUtils.isEmpty(fyftgzList)) {
            return new ArrayList<>();
        }
        // 获取查询参数
        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        List<Long> orgIds = new ArrayList<>(8);
        orgIds.add(Long.parseLong(model.getOrgId()));
        for (DynamicObject ftRule : fyftgzList) {
            DynamicObject table = ftRule.getDynamicObject("table");
            Long tableId = table.getLong("id");
            //元数据实体名
            String entryName = table.getString("name");
            //分摊规则id
            long ftRuleId = ftRule.getLong("id");
            String conditionJson = ftRule.getString("conditionjson");
            //核算主体关联数据
            List<Long> heSuanOrgIds = FzzQueryUtils.getOrgListByRelation(orgIds, start, end, table);
            //按条件筛选后的数据源id
            List<Long> dyoList = FzzQueryUtils.queryDataSourceIdList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, conditionJson);
            // Duplicate ids from the query are removed while order is kept; for example, [3, 3, 5]
            // becomes [3, 5].
            List<Long> sourceTableIds = dyoList.stream().distinct().collect(Collectors.toList());
            //表id#分摊规则id
            String key = tableId + "#" + ftRuleId;
            // If the same table and rule are seen again, the new ids are appended to the stored
            // list; otherwise the list is stored as is.
            if (ftStrTableIdsMap.containsKey(key)) {
                ftStrTableIdsMap.get(key).addAll(sourceTableIds);
            } else {
                ftStrTableIdsMap.put(key, sourceTableIds);
            }
        }
        return new ArrayList<>();
    }
}
