/*
 * Rebuilds two derived tables for one tax organization and one exact tax period. The first step
 * deletes the period's allocated detail rows and regenerates them from unallocated detail rows.
 * The second step deletes the period's expenditure rows and writes one row per declared project.
 * Each of those rows carries nine cost fields, built by summing allocated balances and
 * allocation-summary amounts per cost type. The static maps turn a cost-type id into the field
 * name written on each expenditure row. calAndSaveGxTpFzz runs the two steps in the order the
 * second step depends on.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.collections4.CollectionUtils;

public class GxFzzEditUtils {
	private static final Log logger = LogFactory.getLog(GxFzzEditUtils.class);
    /**
     * 费用类型id -> 费用字段名
     */
    public static HashMap<Long, String> costIdmap = new LinkedHashMap<>();

    /**
     * 费用类型id -> 优惠明细表研发费用项目标识
     */
    public static HashMap<Long, String> yhmxbCostIdmap = new HashMap<>();

    private final static List<String> fileds;

    static {
        // Both maps are keyed by the same nine cost-type ids. costIdmap is a LinkedHashMap, so
        // iterating it follows this insertion order. The maps are public, static and mutable, so
        // every caller shares them.
        costIdmap.put(1712338399190371328L, "ryrgfy");
        costIdmap.put(1712338537921170432L, "zjtrfy");
        costIdmap.put(1712338681467030528L, "zjfyycqdtfy");
        costIdmap.put(1741211369744986112L, "wxzctxfy");
        costIdmap.put(1712338814451633152L, "sjfy");
        costIdmap.put(1712338944307284992L, "zbtsfyysyfy");
        costIdmap.put(1712339071084317696L, "qtfy");
        costIdmap.put(1712339212801461248L, "wtjnwbyjkffy");
        costIdmap.put(1712339341432376320L, "wtjwwbyjkffy");
        yhmxbCostIdmap.put(1712338399190371328L, "gxqyyhmxb_yffyzb_ryrgfy");
        yhmxbCostIdmap.put(1712338537921170432L, "gxqyyhmxb_yffyzb_zjtrfy");
        yhmxbCostIdmap.put(1712338681467030528L, "gxqyyhmxb_yffyzb_zjfyycqdtfy");
        yhmxbCostIdmap.put(1741211369744986112L, "gxqyyhmxb_yffyzb_wxzctxfy");
        yhmxbCostIdmap.put(1712338814451633152L, "gxqyyhmxb_yffyzb_sjfy");
        yhmxbCostIdmap.put(1712338944307284992L, "gxqyyhmxb_yffyzb_zbtsfysyfy");
        yhmxbCostIdmap.put(1712339071084317696L, "gxqyyhmxb_yffyzb_qtfy");
        yhmxbCostIdmap.put(1712339212801461248L, "gxqyyhmxb_yffyzb_jndwbyff");
        yhmxbCostIdmap.put(1712339341432376320L, "gxqyyhmxb_yffyzb_jwdwbyff");
        // Holds the same nine names as costIdmap's values, in the same order. Each expenditure row
        // gets exactly these fields set.
        fileds = Arrays.asList("ryrgfy", "zjtrfy", "zjfyycqdtfy", "wxzctxfy", "sjfy",
                "zbtsfyysyfy", "qtfy", "wtjnwbyjkffy", "wtjwwbyjkffy");
    }
    

    /**
     * 生成高新辅助账
     *
     * @param orgIdStr
     * @param startDate
     * @param endDate
     */
    public static void calAndSaveGxTpFzz(String orgIdStr, Date startDate, Date endDate) {
        // The logged duration covers both generation steps together.
        long time = System.currentTimeMillis();
        // Long.parseLong throws NumberFormatException when orgIdStr is not a valid long, before
        // anything is deleted.
        Long orgId = Long.parseLong(orgIdStr);
        // Must run first, because the expenditure step reads the allocated rows this step
        // rewrites. All batches here are saved before it returns, so the next step reads every
        // stored row.
        saveYtfTpFromWftTp(orgId, startDate, endDate);
        // Builds the per-project expenditure rows from the allocated rows just saved and from the
        // allocation summary.
        saveZcTpFromYftAndFtHz(orgId, startDate, endDate);
        long costTime = System.currentTimeMillis() - time;
        logger.info("生成报表耗时:" + costTime);

    }

    /**
     * 根据已分摊明细和分摊汇总生成高新项目支出数据
     *
     * @param orgId
     * @param startDate
     * @param endDate
     */
    private static void saveZcTpFromYftAndFtHz(Long orgId, Date startDate, Date endDate) {
        // Removing rows that match this org and this exact start and end date first means a rerun
        // replaces the period's rows instead of duplicating them.
        QFilter expenseFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        //直接删除历史数据
        DeleteServiceHelper.delete("rdesd_fzz_gx_zc_tp", new QFilter[]{expenseFilter});
        // Rows whose isvalid is true or unset are counted; rows marked false are left out.
        QFilter validFilter = new QFilter("isvalid", "=", true)
                .or("isvalid", "is null", null);
        // The same filter is reused for the allocation-summary query, so rows with a null or zero
        // cost id or project id are excluded from both sources.
        QFilter yftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate))
                .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)))
                .and(new QFilter("sbxm", "is not null", null).and(new QFilter("sbxm", "!=", 0L)));
        //查询已分摊费用
        DataSet fytDataSet = QueryServiceHelper.queryDataSet("rdesd_fzzmx_gx_yft_tp" + System.currentTimeMillis(), "rdesd_fzzmx_gx_yft_tp",
                "sbxm,cost,balancelocalcurrency", new QFilter[]{yftFilter, validFilter}, null);
        HashMap<Long, HashMap<String, BigDecimal>> resultMap = new HashMap<>(64);

        if (!fytDataSet.isEmpty()) {
            // Grouping yields one row per project and cost pair with the summed balance, so each
            // pair is put at most once here. A cost id missing from costIdmap lands under a null
            // key and is never written out, because only the names in fileds are read later.
            DataSet fzzs = fytDataSet.groupBy(new String[]{"sbxm", "cost"}).sum("balancelocalcurrency").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                if (resultMap.containsKey(row.getLong("sbxm"))) {
                    HashMap<String, BigDecimal> hashMap = resultMap.get(row.getLong("sbxm"));
                    hashMap.put(costIdmap.get(row.getLong("cost")), row.getBigDecimal("balancelocalcurrency"));
                } else {
                    HashMap<String, BigDecimal> hashMap = new HashMap<>();
                    hashMap.put(costIdmap.get(row.getLong("cost")), row.getBigDecimal("balancelocalcurrency"));
                    resultMap.put(row.getLong("sbxm"), hashMap);
                }
            }
        }
        fytDataSet.close();
        //查询分摊汇总，将分摊金额累加到对应申报项目的费用上
        DataSet fthzDaset = QueryServiceHelper.queryDataSet("rdesd_fzz_gx_fthz_tp" + System.currentTimeMillis(), "rdesd_fzz_gx_fthz_tp",
                "id,sbxm,cost,ftamount", new QFilter[]{yftFilter, new QFilter("ftamount", "!=", BigDecimal.ZERO)}, null);
        DataSet fzzs1 = fthzDaset.groupBy(new String[]{"sbxm", "cost"}).sum("ftamount").finish();
        while (fzzs1.hasNext()) {
            Row row = fzzs1.next();
            Long sbxm = row.getLong("sbxm");
            if (resultMap.containsKey(sbxm)) {
                HashMap<String, BigDecimal> costValueMap = resultMap.get(sbxm);
                Long cost = row.getLong("cost");
                String filed = costIdmap.get(row.getLong("cost"));
                BigDecimal amount = row.getBigDecimal("ftamount");
                // A summary amount is added to the allocated balance for the same project and
                // cost, so a balance of 100 plus an ftamount of 30 stores 130. A project found
                // only in the summary gets the summary amount alone.
                if (costValueMap.containsKey(filed)){
                    BigDecimal costValue = resultMap.get(sbxm).get(filed);
                    amount = costValue.add(amount);
                }
                resultMap.get(sbxm).put(costIdmap.get(cost), amount);
            } else {
                HashMap<String, BigDecimal> hashMap = new HashMap<>();
                hashMap.put(costIdmap.get(row.getLong("cost")), row.getBigDecimal("ftamount"));
                resultMap.put(row.getLong("sbxm"), hashMap);
            }
        }
        fthzDaset.close();
        // Only projects that have amounts are looked up. A project id with no matching record gets
        // no wcqkMap entry, and its row is saved with a null wcqk.
        DynamicObjectCollection sbxmCol = QueryServiceHelper.query("rdesd_sbxmxx", "id,number,name,end,eprojectstatus", new QFilter[]{
                new QFilter("id", "in", resultMap.keySet())
        }, "id desc");
        Map<Long, String> wcqkMap = new HashMap<>(8);
        for (DynamicObject dyo : sbxmCol) {
            Date end = dyo.getDate("end");
            // A missing end date becomes one year after the period end, which always yields the
            // unfinished status.
            if (end == null) {
                end = DateUtils.addYear(endDate, 1);
            }
            // A project counts as finished only when the period end is on or after the project end
            // truncated to the day. A project ending a month after the period end is unfinished;
            // one ending on the period-end day is finished.
            String wcqk = endDate.compareTo(DateUtils.trunc(end)) < 0 ? ResManager.loadKDString("未完成", "GxFzzEditUtils_0", "taxc-rdesd", new Object[0]) : ResManager.loadKDString("已完成", "GxFzzEditUtils_1", "taxc-rdesd", new Object[0]);
            wcqkMap.put(dyo.getLong("id"), wcqk);
        }

        //组装高新项目支出数据
        List<DynamicObject> dyoList = resultMap.entrySet().stream().map(m -> {
            Long sbxmId = m.getKey();
            HashMap<String, BigDecimal> valueMap = m.getValue();
            DynamicObject dyo1 = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_gx_zc_tp"));
            dyo1.set("taxorg", orgId);
            dyo1.set("skssqq", startDate);
            dyo1.set("skssqz", endDate);
            dyo1.set("sbxm", sbxmId);
            String wcqk = wcqkMap.get(sbxmId);
            dyo1.set("wcqk", wcqk);
            fileds.forEach(filed -> {
                // Cost types with no amount for this project are stored as zero instead of being
                // left unset.
                BigDecimal value = valueMap.get(filed) == null ? BigDecimal.ZERO : valueMap.get(filed);
                dyo1.set(filed, value);
            });
            return dyo1;
        }).collect(Collectors.toList());
        // When there are no rows nothing is saved, but the deletion above still stands, so the
        // period is left with no expenditure rows.
        if (CollectionUtils.isNotEmpty(dyoList)) {
            Object[] save = SaveServiceHelper.save(dyoList.toArray(new DynamicObject[0]));
            logger.info("保存高新项目支出条数: {}", save.length);
        }
    }

    /**
     * 删除历史已分摊明细后重新生成
     *
     * @param orgId
     * @param startDate
     * @param endDate
     */
    private static void saveYtfTpFromWftTp(Long orgId, Date startDate, Date endDate) {
        QFilter expenseFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // Regeneration starts only after this period's allocated rows for the org are removed, so
        // the rows saveYftFromWft writes replace them.
        DeleteServiceHelper.delete("rdesd_fzzmx_gx_yft_tp", new QFilter[]{expenseFilter});
        saveYftFromWft(orgId, startDate, endDate);
    }


    /**
     * 由未分摊明细生成并保存已分摊明细数据
     *
     * @param orgId
     * @param startdate
     * @param enddate
     */
    private static void saveYftFromWft(Long orgId, Date startdate, Date enddate) {
        // Only unallocated rows not flagged bkjjkc and with a non-zero research project id are
        // copied.
        QFilter wftFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate))
                .and(new QFilter("bkjjkc", "=", false)).and(new QFilter("yfxmxx", "is not null", null).and(new QFilter("yfxmxx", "!=", 0L)));
        DataSet dataSet = QueryServiceHelper.queryDataSet("saveYftFromWft",
                "rdesd_fzzmx_gx_wft_tp",
                "id,org,taxorg,cost,sbxm,yfxmxx,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,"
                        + "debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,baseproject",
                new QFilter[]{wftFilter}, "id asc");
        // After the first full batch is saved, limitSave replaces this list with one sized to the
        // batch.
        List<DynamicObject> fzzYftList = new ArrayList<>(65536);
        //凭证日期晚于研发项目归集结束时间的不处理
        QFilter qFilter = new QFilter("org", "=", orgId);
        // Gather end times are keyed by research project id. Projects without a gatherendtime get
        // no entry, so their rows are never dropped by date. A duplicate id keeps its first value.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx", "id,paytype,gatherendtime", qFilter.toArray());
        Map<Long, Date> yfxmGatherEndTimeMap = dynamicObjects.stream().filter(m -> m.getDate("gatherendtime") != null).collect(Collectors.toMap(
                a -> a.getLong("id"), b -> b.getDate("gatherendtime"), (m, n) -> m));
        // Ids are fetched ahead in blocks of 10000, and i indexes into the current block. Rows
        // skipped by continue do not advance i, so the next kept row reuses their pre-fetched id.
        long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_gx_yft", 10000);
        int i = 0;
        if (!dataSet.isEmpty()) {
            while (dataSet.hasNext()) {
                Row expense = dataSet.next();
                long longId = longIds[i];
                DynamicObject yftFzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_yft_tp"));
                yftFzzMx.set("id", longId);
                yftFzzMx.set("org", expense.get("org"));
                yftFzzMx.set("taxorg", expense.get("taxorg"));
                yftFzzMx.set("cost", expense.get("cost"));
                Long yfxmxx = expense.get("yfxmxx") == null ? null : expense.getLong("yfxmxx");
                yftFzzMx.set("yfxmxx", yfxmxx);
                Long sbxm = expense.get("sbxm")==null ?null : expense.getLong("sbxm");
                yftFzzMx.set("sbxm", sbxm);
                // A row without a research project id is dropped before it consumes an id.
                if (yftFzzMx.get("yfxmxx") == null) {
                    continue;
                }
                boolean isValid = true;
                if (yfxmGatherEndTimeMap.get(yfxmxx) != null) {
                    // A row is dropped when its voucher date is after the project's gather end
                    // time; a voucher dated exactly at that time is kept.
                    if (yfxmGatherEndTimeMap.get(yfxmxx).compareTo(expense.getDate("voucherdate")) < 0) {
                        continue;
                    }
                }
                yftFzzMx.set("isvalid", isValid);

                yftFzzMx.set("voucherdate", expense.get("voucherdate"));
                yftFzzMx.set("vouchercode", expense.get("vouchercode"));
                yftFzzMx.set("voucherrow", expense.get("voucherrow"));
                yftFzzMx.set("vouchertype", expense.get("vouchertype"));
                yftFzzMx.set("voucherremark", expense.get("voucherremark"));
                yftFzzMx.set("debitlocalcurrency", expense.get("debitlocalcurrency"));
                yftFzzMx.set("creditlocalcurrency", expense.get("creditlocalcurrency"));
                yftFzzMx.set("balancelocalcurrency", expense.getBigDecimal("balancelocalcurrency"));
                yftFzzMx.set("balance", expense.get("balance"));
                // The period is stamped with the requested dates rather than copied from the
                // source row, so the delete filter in saveYtfTpFromWftTp matches these rows on the
                // next run.
                yftFzzMx.set("skssqq", startdate);
                yftFzzMx.set("skssqz", enddate);
                fzzYftList.add(yftFzzMx);
                // Once 10000 ids are used, a new block is fetched and i restarts at zero.
                if (++i >= 10000) {
                    longIds = DBUtils.getLongIds("rdesd_fzzmx_yft", 10000);
                    i = 0;
                }
                // Every 5000 rows the batch is saved and a new list is started.
                fzzYftList = limitSave(fzzYftList, 5000);
            }
        }
        dataSet.close();
        // The remaining partial batch, fewer than 5000 rows, is also saved before the method
        // returns.
        if (!fzzYftList.isEmpty()) {
            SaveServiceHelper.save(fzzYftList.toArray(new DynamicObject[0]));
            logger.info("保存已分摊费用数据条数：{}", fzzYftList.size());
        }
    }

    /***
     * 限制队列集合的长度，如果达到maxNum这个值，则提交保存并返回新集合
     * @param dyos
     * @param maxNum
     * @return
     */
    private static List<DynamicObject> limitSave(List<DynamicObject> dyos, int maxNum) {
        // Saves only when the size equals maxNum exactly. Because it is called after every single
        // add, the size never passes maxNum. The caller must keep the returned list: a full list
        // is replaced by a new empty one, and a shorter list comes back unchanged.
        if (dyos.size() == maxNum) {
            SaveServiceHelper.save(dyos.toArray(new DynamicObject[0]));
            dyos = new ArrayList<>(maxNum);
        }
        return dyos;
    }

}
