/*
 * Scheduled task that rebuilds the rdesd_kjjkc_taxctx records for one year and a list of tax orgs.
 * execute reads its parameters, reports progress and calls synchrodata. synchrodata maps each tax
 * org to its accounting orgs, and synchrodataSingle turns that year's tdm_actual_depreciation rows
 * into KjjkcTaxctxData objects. getkjjkcAmountMap and getkjjkcAmount then attach the latest
 * applicable asset cost from rdesd_kjjkc_asset, and deleteAndSave replaces the year's records for
 * those tax orgs and source. Reported progress only moves forward and stays within 0–100.
 */
package kd.taxc.rdesd.business.kjjkc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.rdesd.common.entity.KjjkcTaxctxData;

import org.apache.commons.collections4.CollectionUtils;

public class TxBackendTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(TxBackendTask.class);
    /**
     * Holds the highest progress value set so far, between 0 and 100.
     */
    private int progress = 0;

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        // Progress only rises and is then clamped: from 50, setting 30 keeps 50, and setting 120
        // gives 100.
        if (this.progress < progress) {
            this.progress = progress;
        }

        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }

    /**
     * Returns the value after the monotonic rule and clamping, so a request lower than the current
     * value reports the current value.
     */
    private int getAndSetProgress(int progress) {
        this.setProgress(progress);
        return this.getProgress();
    }

    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "TxBackendTask_1", "taxc-rdesd", new Object[0]), null);
        // params must hold "org" as a list, "dateyear" as a string parsed by
        // DateUtils.stringToDate2, and "userId", whose toString must parse as a long; a missing
        // userId throws a NullPointerException.
        List<Object> orgids = (List<Object>)params.get("org");
        Date dateyear = DateUtils.stringToDate2((String)params.get("dateyear"));
        Long userid = Long.parseLong(params.get("userId").toString());
        this.feedbackProgress(this.getAndSetProgress(1));
        // The source is fixed to "system", and it also limits which existing records deleteAndSave
        // removes.
        this.synchrodata(dateyear, "system", orgids, userid);
        this.feedbackProgress(this.getAndSetProgress(99));
        HashMap<String, Object> result = new HashMap<>(1);
        result.put("success", "true");
        this.feedbackProgress(this.getAndSetProgress(100));
        this.feedbackCustomdata(result);
    }

    public void synchrodata(Date dateyear, String datasource, List<Object> orgids, Long userid) {
        List<KjjkcTaxctxData> kjjlist = new ArrayList<>();
        Map<Long, List<Long>> orgmap = new HashMap<>();

        // Tax orgs whose lookup fails or returns no accounting orgs are logged and left out of
        // orgmap, so no depreciation is loaded for them, yet they are still in the orgids list
        // that deleteAndSave uses.
        for (Object orgs : orgids) {
            Long orglong = Long.parseLong(orgs.toString());
            TaxResult<List<Long>> taxcOrgIdres = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orglong);
            if (taxcOrgIdres.isSuccess() && !CollectionUtils.isEmpty((Collection<Long>)taxcOrgIdres.getData())) {
                orgmap.put(orglong, taxcOrgIdres.getData());
            } else {
                logger.info(orgs + "税务组织未查询到委托核算组织");
            }
        }

        this.synchrodataSingle(orgmap, dateyear, datasource, kjjlist);
        // If the year has no depreciation rows at all, nothing is deleted or saved and the
        // existing records stay.
        if (CollectionUtils.isNotEmpty(kjjlist)) {
            Map<String, List<DynamicObject>> kjjkcamountLMap = this.getkjjkcAmountMap(kjjlist);
            DynamicObjectCollection kjjkclist = new DynamicObjectCollection();

            for (KjjkcTaxctxData kjjkcTaxctxData : kjjlist) {
                BigDecimal kjjkcAmount = this.getkjjkcAmount(kjjkcTaxctxData, kjjkcamountLMap);
                // Rows whose asset cost resolves to zero, including those with no matching asset
                // record, are not saved.
                if (kjjkcAmount.compareTo(BigDecimal.ZERO) != 0) {
                    kjjkcTaxctxData.setKjjk(kjjkcAmount);
                    DynamicObject tjsjbRecord = BusinessDataServiceHelper.newDynamicObject("rdesd_kjjkc_taxctx");
                    tjsjbRecord.set("org", kjjkcTaxctxData.getOrg());
                    tjsjbRecord.set("taxcorg", kjjkcTaxctxData.getTaxcorg());
                    tjsjbRecord.set("accountingperiod", kjjkcTaxctxData.getAccountingperiod());
                    tjsjbRecord.set("assetcode", kjjkcTaxctxData.getAssetcode());
                    tjsjbRecord.set("assetname", kjjkcTaxctxData.getAssetname());
                    tjsjbRecord.set("calctaxbase", kjjkcTaxctxData.getCalctaxbase());
                    tjsjbRecord.set("kjjkccost", kjjkcTaxctxData.getKjjkccost());
                    tjsjbRecord.set("kjjkcper", kjjkcTaxctxData.getKjjkcper());
                    tjsjbRecord.set("taxcurrentamount", kjjkcTaxctxData.getTaxcurrentamount());
                    tjsjbRecord.set("taxcurrentkjjamount", kjjkcTaxctxData.getTaxcurrentkjjamount());
                    tjsjbRecord.set("taxyearamount", kjjkcTaxctxData.getTaxyearamount());
                    tjsjbRecord.set("taxyearkjjamount", kjjkcTaxctxData.getTaxyearkjjamount());
                    tjsjbRecord.set("taxcumulativeamount", kjjkcTaxctxData.getTaxcumulativeamount());
                    tjsjbRecord.set("taxcumulativekjjamount", kjjkcTaxctxData.getTaxcumulativekjjamount());
                    tjsjbRecord.set("datasource", datasource);
                    tjsjbRecord.set("creator", userid);
                    tjsjbRecord.set("modifier", userid);
                    kjjkclist.add(tjsjbRecord);
                }
            }

            deleteAndSave(kjjkclist, dateyear, datasource, orgids);
        }

    }

    private void deleteAndSave(DynamicObjectCollection kjjkclist, Date dateyear, String datasource, List<Object> orgids) {
        // Removes records whose taxcorg is among the requested orgs, with the same source and a
        // period inside the year, before saving the new ones, so a rerun for the same year does
        // not duplicate them.
        QFilter qFilter = (new QFilter("taxcorg", "in", orgids)).and(new QFilter("datasource", "=", datasource)).and(new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfYear(dateyear))).and(new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfYear(dateyear)));
        DeleteServiceHelper.delete("rdesd_kjjkc_taxctx", new QFilter[]{qFilter});
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("updateModifyDate", "false");
        OperationServiceHelper.executeOperate("save", "rdesd_kjjkc_taxctx", kjjkclist.toArray(new DynamicObject[0]), operateOption);
    }

    /**
     * 取会计期间不晚于当前数据期间的最新一条资产加计扣除成本
     */
    private BigDecimal getkjjkcAmount(KjjkcTaxctxData kjjkcTaxctxData, Map<String, List<DynamicObject>> kjjkcamountLMap) {
        // This key must match the one built in getkjjkcAmountMap from accountorg.id, taxcorg.id
        // and assetcode.assetcode.
        String key = kjjkcTaxctxData.getOrg() + "_" + kjjkcTaxctxData.getTaxcorg() + "_" + kjjkcTaxctxData.getAssetcode();
        if (kjjkcamountLMap.containsKey(key)) {
            List<DynamicObject> list = kjjkcamountLMap.get(key);
            Date date = kjjkcTaxctxData.getAccountingperiod();
            // Keeps asset entries on or before this period, sorted ascending, and takes the last.
            // Example: entries for January (cost 100) and June (cost 120) give 100 for March and
            // 120 for July, and a period before January gives zero.
            list = list.stream().filter((v) -> {
                return v.getDate("accountingperiod").before(date) || v.getDate("accountingperiod").equals(date);
            }).sorted(Comparator.comparing((DynamicObject v) -> {
                return v.getDate("accountingperiod");
            })).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(list)) {
                return list.get(list.size() - 1).getBigDecimal("kjjkccost");
            }
        }

        // Zero means no applicable cost, and synchrodata then skips the row.
        return BigDecimal.ZERO;
    }

    private Map<String, List<DynamicObject>> getkjjkcAmountMap(List<KjjkcTaxctxData> kjjlist) {
        // The three IN sets are built independently, so the query may return org, taxcorg and
        // asset combinations that are not in kjjlist; these are harmless because lookups use the
        // exact composite key.
        Set<Long> orgids = kjjlist.stream().map(KjjkcTaxctxData::getOrg).collect(Collectors.toSet());
        Set<Long> taxcorgids = kjjlist.stream().map(KjjkcTaxctxData::getTaxcorg).collect(Collectors.toSet());
        Set<String> assetcdeids = kjjlist.stream().map(KjjkcTaxctxData::getAssetcode).collect(Collectors.toSet());
        QFilter qFilter = (new QFilter("accountorg", "in", orgids)).and(new QFilter("taxcorg", "in", taxcorgids)).and(new QFilter("assetcode.assetcode", "in", assetcdeids));
        DynamicObject[] list = BusinessDataServiceHelper.load("rdesd_kjjkc_asset", MetadataUtil.getAllSubFieldString("rdesd_kjjkc_asset"), new QFilter[]{qFilter});
        // An empty result gives an empty map, so every amount resolves to zero.
        if (list != null && list.length > 0) {
            Map<String, List<DynamicObject>> map = new HashMap<>();

            for (DynamicObject dynamicObject : list) {
                String key = dynamicObject.get("accountorg.id") + "_" + dynamicObject.get("taxcorg.id") + "_" + dynamicObject.get("assetcode.assetcode");
                if (map.containsKey(key)) {
                    map.get(key).add(dynamicObject);
                } else {
                    List<DynamicObject> newlist = new ArrayList<>(1);
                    newlist.add(dynamicObject);
                    map.put(key, newlist);
                }
            }

            return map;
        } else {
            return new HashMap<>();
        }
    }

    public void synchrodataSingle(Map<Long, List<Long>> orgmap, Date dateyear, String datasource, List<KjjkcTaxctxData> kjjlist) {
        List<Long> orgids = new ArrayList<>();

        // Collects every accounting org from all tax orgs so that one query covers them all.
        for (Map.Entry<Long, List<Long>> map : orgmap.entrySet()) {
            orgids.addAll(map.getValue());
        }

        // Limits depreciation rows to the calendar year of dateyear, from its first date to its
        // last date inclusive.
        QFilter qFilter = (new QFilter("org", "in", orgids)).and(new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfYear(dateyear))).and(new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfYear(dateyear)));
        DynamicObject[] list = BusinessDataServiceHelper.load("tdm_actual_depreciation", MetadataUtil.getAllSubFieldString("tdm_actual_depreciation"), new QFilter[]{qFilter});

        for (DynamicObject dynamicObject : list) {
            // The query only selects orgs taken from orgmap, so a tax org is expected to be found;
            // 0L is the fallback.
            Long org = this.getTaxcOrg(dynamicObject.getLong("org.id"), orgmap);
            // The depreciation row supplies the period, asset code and name, accounting org, tax
            // base, and the current, year and cumulative tax amounts; the remaining amount
            // arguments are passed as zero.
            KjjkcTaxctxData data = new KjjkcTaxctxData(dynamicObject.getDate("accountingperiod"), dynamicObject.getString("assetcode"), dynamicObject.getString("assetname"), dynamicObject.getLong("org.id"), org, dynamicObject.getBigDecimal("calctaxbase"), dynamicObject.getBigDecimal("taxcurrentamount"), BigDecimal.ZERO, dynamicObject.getBigDecimal("taxyearamount"), BigDecimal.ZERO, dynamicObject.getBigDecimal("taxcumulativeamount"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, datasource);
            kjjlist.add(data);
        }

    }

    /**
     * This is a reverse lookup over a HashMap; if one accounting org belongs to several tax orgs,
     * the one returned depends on iteration order.
     */
    private Long getTaxcOrg(Long org, Map<Long, List<Long>> orgmap) {
        for (Map.Entry<Long, List<Long>> map : orgmap.entrySet()) {
            if (map.getValue().contains(org)) {
                return map.getKey();
            }
        }

        return 0L;
    }
}
