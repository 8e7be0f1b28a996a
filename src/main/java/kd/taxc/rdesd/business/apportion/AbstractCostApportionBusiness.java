/*
 * Computes apportioned cost totals per project for one tax organisation and period, and writes
 * them to a temporary summary entity. Subclasses supply the entity names, the purpose code, the
 * ratio query and the rule for splitting one row. generateCostApportion clears earlier temporary
 * rows, loads the unapportioned working rows and the ratio rows, and stops early if either is
 * empty. queryFtHzDetails walks each enabled allocation rule entry, pairs working rows with ratio
 * rows of the same month and grouping value, and sums createFtDetail results by summary key.
 * queryAndSaveFtHz turns each key into a summary object and saves them in one batch.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public abstract class AbstractCostApportionBusiness {

    private static final Log logger = LogFactory.getLog(AbstractCostApportionBusiness.class);

    /**
     * Entity whose id sequence supplies ids for the saved summary objects, although the objects
     * themselves are created in the temporary entity.
     */
    public abstract String getFtHzEntityName();

    /**
     * Temporary summary entity that is cleared and refilled for each org and period.
     */
    public abstract String getFtHzTpEntityName();

    /**
     * Entity holding the unapportioned working rows read by queryFzzmxWft.
     */
    public abstract String getWftTpEntityName();

    /**
     * Purpose code. "jjkc" turns on the paytype and precost columns and the three-part summary
     * key, and the code is also matched with LIKE against rule purposes.
     */
    public abstract String getSbXmPurpose();

    /**
     * 创建分摊明细
     * <p>
     * 参数：wftRow  未分摊底稿行
     * 参数：ftblRow  分摊比例行
     * 参数：otherFtblForAdjust  其他分摊比例 扣除分摊用
     *
     * @return left:汇总键 middle:分摊金额 right：本期分摊金额；返回 null 表示不参与分摊
     */
    public abstract Triple<String, BigDecimal, BigDecimal> createFtDetail(Row wftRow, Row ftblRow,
                                                                          Map<Long, List<BigDecimal>> otherFtblForAdjust);

    /**
     * The delete runs before the emptiness checks, so a run with no working rows or no ratios
     * still removes stale summary rows for the same org and dates.
     */
    public void generateCostApportion(Long orgId, Date startDate, Date endDate) {
        long time = System.currentTimeMillis();

        // 先清理当前组织、期间的分摊汇总临时表
        QFilter hzFtQ = new QFilter("taxorg", QCP.equals, orgId).and("skssqq", QCP.equals, startDate)
                .and("skssqz", QCP.equals, endDate);
        DeleteServiceHelper.delete(getFtHzTpEntityName(), new QFilter[]{hzFtQ});

        // 查询未分摊底稿
        DataSet dftDataSet = queryFzzmxWft(orgId, startDate, endDate);
        // ObjectUtils.isEmpty catches a null DataSet before isEmpty is called on it.
        if (ObjectUtils.isEmpty(dftDataSet) || dftDataSet.isEmpty()) {
            return;
        }

        // 查询分摊比例信息
        DataSet ratioDataSet = queryApportionRatio(orgId, startDate, endDate);
        if (ObjectUtils.isEmpty(ratioDataSet) || ratioDataSet.isEmpty()) {
            return;
        }

        // 查询并保存分摊汇总结果
        queryAndSaveFtHz(orgId, startDate, endDate, dftDataSet, ratioDataSet);
        long costTime = System.currentTimeMillis() - time;
        logger.info("生成分摊汇总耗时:" + costTime);
    }

    /**
     * Returns the org's own enabled rules, followed by enabled public rules that a sharing plan
     * assigns to the org, all limited to rules whose purpose contains getSbXmPurpose. Each row is
     * one rule entry with its source table, condition JSON, grouping dimension and share type, so
     * a rule with several entries yields several rows. Private rows come first, and this order
     * matters because the first entry that apportions a working row claims it.
     */
    private List<DynamicObject> queryAccessConfigList(Long orgId) {
        QFilter ftgzPrivateFilter = new QFilter("org", QCP.equals, orgId).and(new QFilter("enable", QCP.equals, Boolean.TRUE))
                .and(new QFilter("ruletype", QCP.equals, "private")).and("purpose", QCP.like, "%" + this.getSbXmPurpose() + "%");
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", QCP.equals, orgId);
        shareFilter.and("planentity.ruleentity.type", QCP.equals, "fyftgz");// 共享方案
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid",
                new QFilter[]{shareFilter});
        Set<Long> shareRuleIdSet = new HashSet<>(ruleSharing.size());
        for (DynamicObject info : ruleSharing) {
            long ruleid = info.getLong("ruleid");
            shareRuleIdSet.add(ruleid);
        }
        QFilter ftgzPublicFilter = new QFilter("enable", QCP.equals, Boolean.TRUE)
                .and(new QFilter("ruletype", QCP.equals, "public"))
                .and("purpose", QCP.like, "%" + this.getSbXmPurpose() + "%")
                .and("id", QCP.in, shareRuleIdSet);
        String selectFields = "id,number,entryentity,entryentity.table table,entryentity.conditionjson conditionjson,entryentity.groupdime groupdime,entryentity.sharetype sharetype";
        DynamicObjectCollection privateCol = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields, ftgzPrivateFilter.toArray());
        DynamicObjectCollection publicCol = QueryServiceHelper.query("rdesd_rule_fyftgz", selectFields, ftgzPublicFilter.toArray());
        List<DynamicObject> allRule = new ArrayList<>();
        allRule.addAll(new ArrayList(privateCol));
        allRule.addAll(new ArrayList(publicCol));
        return allRule;
    }

    public abstract DataSet queryApportionRatio(Long orgId, Date startDate, Date endDate);

    /**
     * 查询参与分摊的未分摊底稿
     */
    public DataSet queryFzzmxWft(Long orgId, Date startDate, Date endDate) {
        QFilter mainFilter = new QFilter("taxorg", QCP.equals, orgId).and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));
        QFilter withinallocateQ = new QFilter("withinallocate", QCP.equals, "1");// 参与分摊
        QFilter bkjjkcQ = new QFilter("bkjjkc", QCP.equals, false);// 排除不可加计扣除
        QFilter baseprojectQ = new QFilter("baseproject", QCP.equals, 0L); // 未关联项目
        String selectfields = "id,taxorg,cost,balancelocalcurrency,balance,sourceid,table,costcenter,personno,month";
        // For "jjkc", paytype and precost are read as well.
        if ("jjkc".equalsIgnoreCase(this.getSbXmPurpose())) {
            selectfields += ",paytype,precost";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + System.currentTimeMillis(), this.getWftTpEntityName(), selectfields, new QFilter[]{mainFilter, withinallocateQ, bkjjkcQ, baseprojectQ}, null);
    }

    /**
     * Splits each summary key on "#" into project id, cost id and, for "jjkc", pay type, then
     * builds one object per key. The key layout produced by createFtDetail must match this
     * parsing. Example: key "1001#2002#A" with pair (300.00, 250.00) gives yfxmxx 1001, cost 2002,
     * paytype "A", amount 300.00 and ftamount 250.00.
     */
    private void queryAndSaveFtHz(Long orgId, Date startDate, Date endDate, DataSet dftDataSet, DataSet ratioDataSet) {
        long start = System.currentTimeMillis();
        // Projects valid for the period; they decide at the ftamount step whether the
        // current-period amount is kept.
        List<DynamicObject> yfxmList = FzzEditUtils.queryValidYfmxList(orgId, startDate, endDate, this.getSbXmPurpose()); // 当前有效的研发项目
        Set<Long> yfxmIds = yfxmList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        Map<String, Pair<BigDecimal, BigDecimal>> ftHzMap = queryFtHzDetails(orgId, startDate, endDate, dftDataSet, ratioDataSet);
        List<Object[]> result = new ArrayList<>(128);
        Map<Long, Long> yfmxSbxmIdMap;
        Map<Long, Long> idMap = new HashMap<>(32);
        if ("jjkc".equalsIgnoreCase(this.getSbXmPurpose())) {
            for (Map.Entry<String, Pair<BigDecimal, BigDecimal>> entry : ftHzMap.entrySet()) {
                String[] split = entry.getKey().split("#");
                Object[] value = new Object[]{Long.parseLong(split[0]), Long.parseLong(split[1]), split[2],
                        entry.getValue().getLeft(), entry.getValue().getRight()};
                result.add(value);
            }
            // Maps each project to its declared item for the purpose, which is stored in sbxm; a
            // project missing from the map gets a null sbxm.
            yfmxSbxmIdMap = FzzEditUtils.getYfmxSbxmIdMap(orgId, startDate, endDate, "jjkc");
            DynamicObject[] rdesdCostTypes = BusinessDataServiceHelper.load("rdesd_cost_type", "id,name,isleaf,parent,paytype", new QFilter[0]);
            // Maps each cost type id to its parent id, so that precost holds the parent of the
            // row's cost type.
            idMap = Arrays.stream(rdesdCostTypes).collect(Collectors.toMap(a -> a.getLong("id"), b -> b.getLong("parent.id"), (m, n) -> null));
        } else {
            for (Map.Entry<String, Pair<BigDecimal, BigDecimal>> entry : ftHzMap.entrySet()) {
                String[] split = entry.getKey().split("#");
                Object[] value = new Object[]{Long.parseLong(split[0]), Long.parseLong(split[1]), entry.getValue().getLeft(),
                        entry.getValue().getRight()};
                result.add(value);
            }
            yfmxSbxmIdMap = FzzEditUtils.getYfmxSbxmIdMap(orgId, startDate, endDate, "gqrd");
        }
        List<DynamicObject> ftHzDyos = new ArrayList<>(1024);
        for (Object[] groupDatum : result) {
            Object valueOne = groupDatum[0];
            Long yfxmxx = valueOne == null ? 0 : Long.parseLong(String.valueOf(valueOne));
            Object valueTwo = groupDatum[1];
            Long cost = valueTwo == null ? 0 : Long.parseLong(String.valueOf(valueTwo));
            // Amounts are read from the last two slots, so the same code serves both the four-slot
            // and the five-slot arrays.
            BigDecimal amonut = (BigDecimal) groupDatum[groupDatum.length - 2];
            BigDecimal ftAmonut = (BigDecimal) groupDatum[groupDatum.length - 1];
            DynamicObject ftHzDyo = BusinessDataServiceHelper.newDynamicObject(this.getFtHzTpEntityName());
            ftHzDyo.set("id", DBUtils.getLongId(this.getFtHzEntityName()));
            ftHzDyo.set("taxorg", orgId);
            ftHzDyo.set("skssqq", startDate);
            ftHzDyo.set("skssqz", endDate);
            ftHzDyo.set("yfxmxx", yfxmxx);
            ftHzDyo.set("sbxm", yfmxSbxmIdMap.get(yfxmxx));
            ftHzDyo.set("cost", cost);
            if ("jjkc".equalsIgnoreCase(this.getSbXmPurpose())) {
                String paytype = (String) groupDatum[2];
                ftHzDyo.set("precost", idMap.get(cost));
                ftHzDyo.set("paytype", paytype);
            }
            ftHzDyo.set("amount", amonut);
            // The full apportioned amount is kept, but the current-period amount is set to zero
            // when the project is not among this period's valid projects.
            if (!yfxmIds.contains(yfxmxx)) { ftAmonut = BigDecimal.ZERO; }
            ftHzDyo.set("ftamount", ftAmonut);
            ftHzDyos.add(ftHzDyo);
        }
        if (!ftHzDyos.isEmpty()) {
            DynamicObject[] objects = SaveServiceHelper.save(ftHzDyos.toArray(new DynamicObject[0]));
            logger.info("生成分摊汇总条数：{}", objects.length);
        }
        long costTime = System.currentTimeMillis() - start;
        logger.info("执行分摊汇总的计算，耗时：{}", costTime);
    }

    /**
     * 按分摊规则查询分摊结果
     * <p>
     * 参数：未分摊底稿
     * 参数：分摊比例
     * 返回：key：createFtDetail 返回的汇总键  left：分摊金额 right:本期分摊金额
     */
    private Map<String, Pair<BigDecimal, BigDecimal>> queryFtHzDetails(Long orgId, Date startDate, Date endDate,
                                                                               DataSet dftDataSet,
                                                                               DataSet ratioDataSet) {
        // Amounts are summed per summary key across all rule entries and all matching ratio rows.
        ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> ftResultMap = new ConcurrentHashMap<>(128);

        // 查询规则
        List<DynamicObject> accessConfigList = queryAccessConfigList(orgId);
        // Holds table name + "#" + working-row id for rows already apportioned. A working row from
        // a given source table is therefore split by at most one rule entry: the first one that
        // yields a non-null detail.
        Set<String> resultSet = new HashSet<>();
        // Keyed by ratio-row id, these are the other ratios createFtDetail uses to compute a
        // remainder in place of ratio × balance.
        Map<Long, List<BigDecimal>> otherFtblForAdjuest = FzzQueryUtils.queryOtherFtblForAdjuest(orgId, startDate, endDate, "EDIT", getSbXmPurpose());
        for (DynamicObject ruleRow : accessConfigList) {
            DynamicObject table = BusinessDataServiceHelper.loadSingleFromCache(ruleRow.getLong("table"), "tctb_custom_datasource");
            // 同时以对应的组织维度与其关联组织的数据参与分摊
            List<Long> taxorgIds = new ArrayList<>(8);
            taxorgIds.add(orgId);
            // Source data is read for the org and its related orgs. The org itself is appended and
            // duplicates are dropped, so the list is not empty even when the relation lookup
            // returns null.
            List<Long> accountOrgIds = FzzQueryUtils.getOrgListByRelation(taxorgIds, startDate, endDate, table);
            if (accountOrgIds == null) { accountOrgIds = new ArrayList<>(8); }
            accountOrgIds.add(orgId);
            accountOrgIds = accountOrgIds.stream().distinct().collect(Collectors.toList());
            String entryName = table.getString("name");
            Long tableId = table.getLong("id");
            String conditionJson = ruleRow.getString("conditionjson");
            // Ids of source records that match the rule's condition JSON; working rows link to
            // them through sourceid and table.
            List<Long> ids = FzzQueryUtils.queryDataSourceIdList(orgId, accountOrgIds, startDate, endDate, entryName, conditionJson);
            QFilter dftFilter = new QFilter("sourceid", QCP.in, ids).and(new QFilter("table", QCP.equals, tableId));
            // A rule entry whose condition matches nothing is skipped.
            if (ObjectUtils.isEmpty(ids)) { continue; }
            // copy() is taken before filtering so that dftDataSet stays intact for the next rule
            // entry.
            DataSet tempFzzmxWftDataSet = dftDataSet.copy().filter(dftFilter.toString()); // 获取当前规则下的未分摊底稿
            // Ratio rows are tied to a rule entry by a LIKE match of the entry id inside their
            // ftrule text.
            QFilter groupDimeQ = new QFilter("ftrule", QCP.like, "%" + ruleRow.getString("entryentity") + "%");
            DataSet tempApportionRatioDataSet = ratioDataSet.copy().filter(groupDimeQ.toString()); // 获取分摊比例数据
            if (tempApportionRatioDataSet.isEmpty()) { continue; }
            for (Row wftRow : tempFzzmxWftDataSet) {
                String key = entryName + "#" + wftRow.getString("id");
                if (resultSet.contains(key)) { continue; }

                String monthByWft = wftRow.getString("month");
                // Maps the grouping dimension to the column compared on both rows; an unmapped
                // dimension leaves the row unapportioned by this entry.
                String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ruleRow.getString("groupdime"));
                if (StringUtil.isBlank(groupKey)) {
                    continue;
                }
                boolean isFtSuccess = false;
                // Each working row iterates its own copy of the rule's ratio rows, and that copy
                // is closed after the loop.
                DataSet dataSet = tempApportionRatioDataSet.copy();
                for (Row ftblRow : dataSet) {
                    String monthByFtbl = ftblRow.getString("month");
                    if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                        continue;
                    }
                    String groupValue = ftblRow.getString(groupKey);
                    if (StringUtil.equalsIgnoreCase(groupValue, wftRow.getString(groupKey))) {
                        Triple<String, BigDecimal, BigDecimal> ftDetail = createFtDetail(wftRow, ftblRow, otherFtblForAdjuest);
                        // A null detail means this pairing takes no part, and it does not mark the
                        // working row as apportioned.
                        if (ftDetail == null) { continue; }
                        if (!isFtSuccess) { isFtSuccess = true; }
                        // Example: working rows of cost 5 with balances 100 and 50, each matched
                        // to project P at ratio 0.5, add 50 and 25 under key "P#5", giving 75.
                        Pair<BigDecimal, BigDecimal> valuePair = ftResultMap.get(ftDetail.getLeft());
                        BigDecimal oldAmonutValue = valuePair == null ? BigDecimal.ZERO : valuePair.getLeft();
                        BigDecimal amount = oldAmonutValue.add(ftDetail.getMiddle());
                        BigDecimal oldFtAmonutValue = valuePair == null ? BigDecimal.ZERO : valuePair.getRight();
                        BigDecimal ftAmount = oldFtAmonutValue.add(ftDetail.getRight());
                        ftResultMap.put(ftDetail.getLeft(), Pair.of(amount, ftAmount));
                    }
                }
                if (isFtSuccess) { resultSet.add(key); }
                dataSet.close();
            }
            tempFzzmxWftDataSet.close();
            tempApportionRatioDataSet.close();
        }

        // Both input DataSets are closed here, so callers must not read them afterwards.
        ratioDataSet.close();
        dftDataSet.close();
        return ftResultMap;
    }

}
