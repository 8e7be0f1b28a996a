/*
 * Turns rows from three source tables (voucher archive entries, apportioned management and payment
 * fees, asset tax-accounting differences) into rdesd_fzzmx_gx_wft_tp detail objects for the tax
 * org in the engine model. getValue must run first: it maps rule entries to collect types,
 * resolves the related accounting orgs, builds lookups from cost center and base project to
 * research projects, and splits the rules into batches. executor then handles one batch. For each
 * rule it queries the table the rule names and converts each row with the matching builder. Rows
 * with a zero amount are dropped. The source ids it keeps are recorded per table id in
 * gatherTableIdsMap, the only state batches write to.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each batch's executor reads the lookup maps filled by getValue and never changes them; only
 * gatherTableIdsMap is written after setup.
 */
public class GxExpenseGatherTask extends Task<List<DynamicObject>> {

    /**
     * Number of rules per batch returned by getValue, e.g. 12 rules give batches of 5, 5 and 2.
     */
    private static final int BATCH_SIZE = 5;

    /**
     * Name of the rule header's entry collection; getValue reads its id and table from each entry.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Rule entries; each one's id must match an entryentity.id of rdesd_rule_gxfygj, and executor
     * reads its table, conditionjson and costtype.id.
     */
    private List<DynamicObject> rules;

    private EngineModel model;
    
    /**
     * Research projects; when this list is empty, executor returns an empty list for every batch.
     */
    private List<DynamicObject> yfxmList;

    /**
     * 规则分录id与归集类型的映射
     */
    private Map<Long, String> ruleEntryIdToCollectTypeMap = new HashMap<>(8);
    
    /**
     * Filled from each project's baseproject; if two projects share a base project, the later one
     * in yfxmList wins.
     */
    private Map<Long, Long> baseProjectToYfxmIdMap = new HashMap<>(8);
    
    /**
     * Each cost center lists every research project whose ysxmz holds it, in yfxmList order; a
     * list of size one lets a voucher be attributed to that project.
     */
    private Map<Long, List<Long>> costCenterToYfxmIdsMap = new HashMap<>(8);
    
    /**
     * Its size decides whether vouchers without a project all fall to the single research project.
     */
    private Map<Long, DynamicObject> yfxmMap = new HashMap<>(8);
    
    /**
     * Research project id to declared project id, copied from FzzEditUtils.setYfxmSbxmMap; a
     * missing key leaves sbxm null.
     */
    private Map<Long, Long> yfxmIdSbxmIdMap = new HashMap<>(8);

    //取表id与已归集来源记录id的映射
    public ConcurrentHashMap<Long, List<Long>> gatherTableIdsMap = new ConcurrentHashMap<>(8);

    //凭证基础分录表查询字段
    //tdm_recording_voucher_new	凭证归档-基础分录表
    private static final String VOUCHER_FILED = "id,project,costcenter,org,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balance";
    //tdm_rd_apportion_pay	分摊管理费与支付费用明细表
    private static final String APPORTION_PAY_FILED = "id,taxorg,startdate,enddate,project,project.id,costtype,costtype.id,costtype.name,amount";
    //tccit_tax_acce_diff	资产税会差异
    private static final String TAX_DIFF_FILED = "id,org,postingdate,accountingperiod,swjsdqzjtxe,kjdqzjtxw,assetsname,assetsnumber";
    /**
     * Accounting orgs related to the tax org; stays empty when no rule entry has a table, which
     * makes executor return nothing.
     */
    private List<Long> heSuanOrgIds = new ArrayList<>();

    /**
     * 构造函数
     *
     * 取数来源：
     * 1.tdm_recording_voucher_new 凭证归档-基础分录表
     * 2.tdm_rd_apportion_pay 分摊管理费与支付费用明细表
     * 3.tccit_tax_acce_diff 资产税会差异
     *
     * @param model 引擎模型
     * @param rules 取数规则
     * @param yfxmList 研发项目
     */
    public GxExpenseGatherTask(EngineModel model,List<DynamicObject> rules,List<DynamicObject> yfxmList) {
        this.model = model;
        this.rules = rules;
        this.yfxmList = yfxmList;
    }

    /**
     * Builds all shared lookups, then returns the rule batches that executor will process.
     */
    public List<List<DynamicObject>> getValue() {

        // The filter matches headers by entry id, so each loaded header brings all its entries,
        // and the map below gets every one of them, not only the entries in rules.
        Set<Long> id = rules.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("entryentity.id", "in",id);
        DynamicObject[] ruleList = BusinessDataServiceHelper.load("rdesd_rule_gxfygj","id,collecttype,entryentity.id,entryentity.table", new QFilter[]{filter});
        DynamicObject sourceTable=null;
        for(DynamicObject dyo:ruleList){
            for(DynamicObject dynamicObject:dyo.getDynamicObjectCollection(ENTRY_ENTITY)){
                // Only the first entry's table found is passed to the org-relation query, so the
                // accounting orgs do not vary per rule.
                if(sourceTable==null){
                    sourceTable=dynamicObject.getDynamicObject("table");
                }
                ruleEntryIdToCollectTypeMap.put(dynamicObject.getLong("id"),dyo.getString("collecttype"));
            }
        }
        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        List<Long> orgIds=new ArrayList<>(8);
        // The model's org id is parsed as a long here and again in executor and in every builder.
        orgIds.add(Long.parseLong(model.getOrgId()));
        if (sourceTable!=null){
            heSuanOrgIds = FzzQueryUtils.getOrgListByRelation(orgIds,start,end, sourceTable);
        }

        for(DynamicObject yfxm:yfxmList){
            Long yfxmId=yfxm.getLong("id");
            MulBasedataDynamicObjectCollection ysxmz=(MulBasedataDynamicObjectCollection)yfxm.get("ysxmz");
            // Each ysxmz item's fbasedataid.id is a cost center id; an empty or null collection
            // gives no centers.
            List<Long> yfxmCostCenterIds=CollectionUtils.isEmpty(ysxmz)?new ArrayList<>():ysxmz.stream().map(m->m.getLong("fbasedataid.id")).collect(Collectors.toList());
            for (Long costCenterId:yfxmCostCenterIds) {
                // Null and zero ids are skipped so they never act as lookup keys.
                if(costCenterId != null && costCenterId!=0){
                    // E.g. projects A and B both listing center 7 end as 7 → [A, B].
                    if(CollectionUtils.isEmpty(costCenterToYfxmIdsMap.get(costCenterId))){
                        List<Long> ids=new ArrayList<>();
                        ids.add(yfxmId);
                        costCenterToYfxmIdsMap.put(costCenterId,ids);
                    }else{
                        List<Long> ids=costCenterToYfxmIdsMap.get(costCenterId);
                        ids.add(yfxmId);
                        costCenterToYfxmIdsMap.put(costCenterId,ids);
                    }
                }
            }
            Long baseProjectId=yfxm.get("baseproject")!=null?yfxm.getDynamicObject("baseproject").getLong("id"):null;
            // Zero is treated like a missing base project and is not mapped.
            if(baseProjectId != null && baseProjectId!=0){
                baseProjectToYfxmIdMap.put(baseProjectId,yfxmId);
            }
            yfxmMap.put(yfxmId,yfxm);
        }
        //获取预分信息
        //预分项目申报项目Map
        Map<Long, Long> map = FzzEditUtils.setYfxmSbxmMap(yfxmList,"gqrd", Long.parseLong(model.getOrgId()));
        if (MapUtils.isNotEmpty(map)){
            yfxmIdSbxmIdMap.putAll(map);
        }
        // Partitions are consecutive sublists of rules, each of BATCH_SIZE except possibly the
        // last.
        return Lists.partition(rules, BATCH_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> rules) {
        // Without research projects or related accounting orgs there is nothing to gather.
        if (yfxmList.isEmpty() || CollectionUtils.isEmpty(heSuanOrgIds)){
            return new ArrayList<>();
        }
        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        List<DynamicObject> fzzMxList = new ArrayList<>(128);
        for (DynamicObject rule : rules) {
            List<DynamicObject> fzzMxListBySingleRule = new ArrayList<>(4096);
            DynamicObject table = rule.getDynamicObject("table");
            String entryName = table.getString("name");
            Long tableId = table.getLong("id");
            String conditionJson = rule.getString("conditionjson");
            // Table names are compared ignoring case; a rule naming any other table adds no rows
            // and leaves gatherTableIdsMap untouched.
            if ("tdm_recording_voucher_new".equalsIgnoreCase(entryName)) {
                DataSet dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()),heSuanOrgIds, start, end, entryName, VOUCHER_FILED,conditionJson);
                //批量申请id
                long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_wft", 10100);
                int i =0;
                for (Row row:dyoListFromDataSource){
                    //数组中最大范围9999,超过时重新申请
                    if (i >= 9999) {
                        longIds = DBUtils.getLongIds("rdesd_fzzmx_wft", 10100);
                        i = 0;
                    }
                    Long id = longIds[i];
                    i++;
                    DynamicObject fzzWftMxByVoucher = getFzzWftMxByVoucher(row, id,start, end, rule, table);
                    if (fzzWftMxByVoucher != null) {
                        fzzMxListBySingleRule.add(fzzWftMxByVoucher);
                    }
                }
            } else if ("tdm_rd_apportion_pay".equalsIgnoreCase(entryName)) {
                DataSet dyoListFromDataSource= FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()),heSuanOrgIds, start, end, entryName, APPORTION_PAY_FILED,conditionJson);
                for (Row row:dyoListFromDataSource) {
                    DynamicObject fzzWftMxByVoucher = getFzzWftMxByApportionPay(row, start,end,rule, table);
                    if (fzzWftMxByVoucher != null) {
                        fzzMxListBySingleRule.add(fzzWftMxByVoucher);
                    }
                }
            } else if ("tccit_tax_acce_diff".equalsIgnoreCase(entryName)) {
                DataSet dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()),heSuanOrgIds, start, end, entryName, TAX_DIFF_FILED,conditionJson);
                for (Row row:dyoListFromDataSource) {
                    DynamicObject fzzWftMxByVoucher = getFzzWftMxByTaxDiff(row, start,end,rule, table);
                    if (fzzWftMxByVoucher != null) {
                        fzzMxListBySingleRule.add(fzzWftMxByVoucher);
                    }
                }
            }
            //记录归集取表映射关系
            List<Long> ids = fzzMxListBySingleRule.stream().map(m -> m.getLong("sourceid")).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(fzzMxListBySingleRule)){
                // The check-then-put is guarded by the map's lock, so batches that share a
                // table id and run concurrently append to one list without losing source ids.
                synchronized (gatherTableIdsMap) {
                    if(gatherTableIdsMap.containsKey(tableId)){
                        gatherTableIdsMap.get(tableId).addAll(ids);
                    } else{
                        gatherTableIdsMap.put(tableId,ids);
                    }
                }
                // Rules that produced no rows add nothing to the result or to the map.
                fzzMxList.addAll(fzzMxListBySingleRule);
            }
        }
        return fzzMxList;
    }

    /**
     * 资产税会差异
     * tccit_tax_acce_diff表
     *
     * @param dyo     表记录
     * @param start 开始日期
     * @param end   结束日期
     * @param setting 取数配置
     * @param table 取数表
     * @return 明细，金额为空或为0时返回null
     */
    private DynamicObject getFzzWftMxByTaxDiff(Row dyo, Date start, Date end, DynamicObject setting, DynamicObject table) {
        // Unlike the voucher path, each row asks for its own id here, before the amount check, so
        // dropped rows still consume one.
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        wftMx.set("id", DBUtils.getLongId("rdesd_fzzmx_wft"));
        wftMx.set("org", dyo.get("org"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        long costId = setting.getLong("costtype.id");
        // The rule's baseondepr flag picks which source column gives the amount: kjdqzjtxw when
        // true, swjsdqzjtxe when false or unset.
        boolean baseondepr = setting.get("baseondepr") != null ? setting.getBoolean("baseondepr") : false;
        wftMx.set("cost", costId);
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", dyo.get("id"));
        BigDecimal amount = baseondepr ? dyo.getBigDecimal("kjdqzjtxw") : dyo.getBigDecimal("swjsdqzjtxe");
        // A null or zero amount, zero in any scale such as 0.00, drops the row.
        if (amount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
            wftMx.set("balancelocalcurrency", amount);
            wftMx.set("vouchercode", dyo.get("assetsnumber"));
            // The voucher date is derived from accountingperiod through the month's last date, so
            // every row of one period gets the same date and the same month value.
            wftMx.set("voucherdate",DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(dyo.getDate("accountingperiod"))));
            // month is the voucher date formatted as a six-digit yyyyMM integer.
            int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
            wftMx.set("month", dateParse);
            wftMx.set("voucherremark", dyo.getString("assetsname"));
            // All three builders set these same two values: bkjjkc false and withinallocate "0".
            wftMx.set("bkjjkc", false);
            wftMx.set("withinallocate","0");
            return wftMx;
        }
        return null;
    }

    /**
     * 分摊管理费与支付费用明细表
     * tdm_rd_apportion_pay表
     *
     * @param dyo     表记录
     * @param start 开始日期
     * @param end   结束日期
     * @param setting 取数配置
     * @param table 取数表
     * @return 明细，金额为空或为0时返回null
     */
    private DynamicObject getFzzWftMxByApportionPay(Row dyo, Date start, Date end, DynamicObject setting, DynamicObject table) {
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        wftMx.set("id", DBUtils.getLongId("rdesd_fzzmx_wft"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        long costId = setting.getLong("costtype.id");
        //获取基础项目Id
        Long wftProjectId = dyo.getLong("project.id");
        // A source project that is no research project's base project gives a null yfxmId, so
        // yfxmxx and sbxm both stay null.
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        wftMx.set("baseproject", dyo.get("project"));
        //预分项目
        wftMx.set("yfxmxx", yfxmDyo);
        //预分申报项目
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        wftMx.set("sbxm", sbxmId);
        //费用类型
        wftMx.set("cost", costId);
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", dyo.get("id"));
        // The period end date of the source row serves as the voucher date.
        Date voucherDate=dyo.getDate("enddate");
        Date date = voucherDate==null?null:DateUtils.getDayFirst(voucherDate);
        wftMx.set("voucherdate", date);

        // The amount is copied unchanged, with no ratio applied, unlike vouchers.
        if (dyo.getBigDecimal("amount") != null && BigDecimal.ZERO.compareTo(dyo.getBigDecimal("amount")) != 0) {
            int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
            wftMx.set("month", dateParse);
            wftMx.set("balancelocalcurrency", dyo.getBigDecimal("amount"));
            wftMx.set("voucherremark", dyo.getString("costtype.name"));
            wftMx.set("bkjjkc", false);
            wftMx.set("withinallocate","0");
            return wftMx;
        }
        return null;
    }

    /**
     * 凭证归档取数
     * tdm_recording_voucher_new 凭证归档-基础分录表
     *
     * @param voucher 表记录
     * @param id 明细id
     * @param start 开始日期
     * @param end   结束日期
     * @param setting 取数配置
     * @param table 取数表
     * @return 明细，借贷差额为0时返回null
     */
    private DynamicObject getFzzWftMxByVoucher(Row voucher, Long id, Date start, Date end, DynamicObject setting, DynamicObject table) {
        // Attribution order: the voucher's own project first. Otherwise, with one research
        // project, that project's base project. Otherwise a cost center linked to exactly one
        // research project, which needs the rule to have a collect type.
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        Long voucherProjectId = voucher.get("project")!=null ? voucher.getLong("project") : null;
        Long voucherCostCenterId = voucher.get("costcenter")!=null ? voucher.getLong("costcenter") : null;
        // The collect type comes from the rule header, through the map built from the entry ids in
        // getValue.
        String collectType = ruleEntryIdToCollectTypeMap.get(setting.getLong("id"));
        String gjyslx = null;
        Long gjysz = null;
        //预分项目所需数据
        Long wftProjectId = null;
        //tdm_recording_voucher_new表中含有基础分录项目字段
        if (voucherProjectId!=null && voucherProjectId!=0){
            gjyslx="bd_project";
            gjysz=voucherProjectId;
            wftProjectId=voucherProjectId;
        }else {
            //若实体中只有一个预分项目则项目字段为该字段
            if(yfxmMap.size()==1){
                // When exactly one research project exists, every voucher without its own project
                // is assigned to that project's base project, whatever its cost center. If that
                // project has no baseproject, the base project stays null.
                DynamicObject baseProject = new ArrayList<>(yfxmMap.values()).get(0).getDynamicObject("baseproject");
                wftProjectId = baseProject != null ? baseProject.getLong("id") : null;
            //若预分项目不是一个需判断成本中心字段是否有值
            }else if (StringUtils.isNotEmpty(collectType) && voucherCostCenterId!=null && voucherCostCenterId!=0){
                    gjyslx = "bos_costcenter";
                    gjysz = voucherCostCenterId;
                    //判断是否只有一个预分项目
                    List<Long> yfxmIds = costCenterToYfxmIdsMap.get(voucherCostCenterId);
                    if (CollectionUtils.isNotEmpty(yfxmIds) && yfxmIds.size()==1 ){
                        DynamicObject baseProject = yfxmMap.get(yfxmIds.get(0)).getDynamicObject("baseproject");
                        wftProjectId = baseProject != null ? baseProject.getLong("id") : null;
                    }

            }
        }
        wftMx.set("id", id);
        wftMx.set("gjyslx", gjyslx);
        wftMx.set("gjysz", gjysz);
        wftMx.set("baseproject", wftProjectId);
        //预分项目
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        wftMx.set("yfxmxx", yfxmDyo);
        //预分申报项目
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        wftMx.set("sbxm", sbxmId);

        long costId = setting.getLong("costtype.id");
        //费用类型
        wftMx.set("cost", costId);
        wftMx.set("org", voucher.get("org"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        Date voucherDate=voucher.getDate("voucherdate");
        // The month below is taken from this normalized voucher date.
        Date date = voucherDate==null?null:DateUtils.getDayFirst(voucherDate);
        wftMx.set("voucherdate", date);
        int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
        wftMx.set("month", dateParse);
        wftMx.set("vouchercode", voucher.get("vouchercode"));
        wftMx.set("voucherrow", voucher.get("voucherrow"));
        wftMx.set("vouchertype", voucher.get("vouchertype"));
        wftMx.set("voucherremark", voucher.get("voucherremark"));

        // jsbl scales both sides and defaults to 1 when the rule has none; e.g. a debit of 100.005
        // with jsbl 0.5 gives 50.0025, rounded half-up to 50.00.
        BigDecimal jsbl = BigDecimal.ONE;
        if (setting.get("jsbl") != null) {
            jsbl = setting.getBigDecimal("jsbl");
        }
        BigDecimal debitlocalcurrency = voucher.getBigDecimal("debitlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        wftMx.set("debitlocalcurrency", FzzEditUtils.compareBigValue(debitlocalcurrency));
        BigDecimal creditlocalcurrency = voucher.getBigDecimal("creditlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        wftMx.set("creditlocalcurrency", FzzEditUtils.compareBigValue(creditlocalcurrency));

        // The balance is taken from the values stored on the object after
        // FzzEditUtils.compareBigValue, e.g. debit 80 and credit 30 give 50; equal sides drop the
        // row.
        BigDecimal amount = wftMx.getBigDecimal("debitlocalcurrency").subtract(wftMx.getBigDecimal("creditlocalcurrency"));
        if (BigDecimal.ZERO.compareTo(amount) == 0) {
            return null;
        }

        wftMx.set("balancelocalcurrency", amount);
        // The source balance is copied unscaled, next to the scaled debit-minus-credit amount.
        wftMx.set("balance", voucher.get("balance"));
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", voucher.get("id"));
        wftMx.set("costcenter", voucher.get("costcenter"));
        wftMx.set("bkjjkc", false);
        wftMx.set("withinallocate","0");
        return wftMx;
    }
}
