/*
 * Builds the rows of a detail report from the custom parameters of the query. query hands those
 * parameters to queryData and wraps the rows it returns as the single input of an Algo DataSet.
 * queryData first checks the requested development project and returns no rows if the check fails.
 * It then collects one or more accounting periods. For each period it calls
 * FzzQueryUtils.queryYfDetail with two mapping lambdas, which turn records into 12-column arrays
 * laid out as in ROW_META.
 */
package kd.taxc.rdesd.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;
import kd.taxc.rdesd.common.util.RdesdFtMapInterface;
import kd.taxc.rdesd.common.util.RdesdWxFtMapInterface;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FzzHzDetailRptQueryPlugin extends AbstractReportListDataPlugin {

    final static private Log logger = LogFactory.getLog(FzzHzDetailRptQueryPlugin.class);

    /**
     * Column names of every report row, in order. TYPES gives each column's type at the same
     * index, and both mapping lambdas in queryData build their arrays in this exact order. Adding,
     * removing or reordering a column means changing all three together.
     */
    private static final String[] FIELDS = {"precost", "cost", "paytype", "voucherdate", "vouchercode",
            "voucherrow", "voucherremark", "debitlocalcurrency", "creditlocalcurrency", "balancelocalcurrency",
            "sbxm", "yfxmxx"};
    private static final DataType[] TYPES = {DataType.LongType,DataType.LongType,DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.LongType, DataType.LongType};

    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    /**
     * The second argument is ignored, so the custom parameters alone drive the query. The DataSet
     * is created under this class's name.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Collection<Object[]> result = queryData(customParam);
        CollectionInput inputs = new CollectionInput(ROW_META, result);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Preconditions: skssqq and skssqz are yyyy-MM-dd strings, and orgId must parse as a long.
     * preCostId must already be a Long or null, while sbxmId and yfxmId may be any value whose
     * string form parses as a long.
     */
    private Collection<Object[]> queryData(Map<String, Object> customParams) {
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("orgId");
        Long sbxmId = customParams.get("sbxmId") == null ? null : Long.parseLong(String.valueOf(customParams.get("sbxmId")));
        Long yfxmId = customParams.get("yfxmId") == null ? null : Long.parseLong(String.valueOf(customParams.get("yfxmId")));
        String zclx = (String) customParams.get("zclx");
        Long preCostId = (Long) customParams.get("preCostId");
        List<Long> childCostIds = (List<Long>) customParams.get("child_cost_ids");
        String cellid = (String) customParams.get("cellid");
        Boolean showActual = customParams.get("showActual") == null ? Boolean.FALSE : (Boolean) customParams.get("showActual");

        String type = null;
        // When present, cellid must have at least three '#'-separated parts. Its third part is
        // passed on as the query type, so 'a#b#c' gives 'c'. Without cellid, type stays null.
        if (StringUtils.isNotEmpty(cellid)) {
            String[] split = cellid.split("#");
            type = split[2];
        }

        // Maps one record straight to a row, with amounts taken as stored. The development project
        // comes from yfxmxx, and the paytype column is filled with zclx rather than with a field
        // of the record.
        RdesdWxFtMapInterface rdesdWxFtMapInterface = wxftDyo -> {
            long precost = wxftDyo.getLong("precost");
            long cost = wxftDyo.getLong("cost");
            String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = wxftDyo.getString("vouchercode");
            String voucherrow = wxftDyo.getString("voucherrow");
            String voucherremark = wxftDyo.getString("voucherremark");
            BigDecimal debitlocalcurrency = wxftDyo.getBigDecimal("debitlocalcurrency");
            BigDecimal creditlocalcurrency = wxftDyo.getBigDecimal("creditlocalcurrency");
            BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
            long devproject = wxftDyo.getLong("yfxmxx");
            long sbxm = wxftDyo.getLong("sbxm");
            return new Object[]{precost, cost, zclx, voucherdate, vouchercode, voucherrow, voucherremark,
                    debitlocalcurrency, creditlocalcurrency, balancelocalcurrency,
                    sbxm, devproject};
        };

        // Maps a record plus one share-ratio entry to a row whose amounts are that entry's share
        // of the record's amounts. The sbxm column is looked up from the entry's devproject.
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjust) -> {
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long precost = dftDyo.getLong("precost");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String voucherrow = dftDyo.getString("voucherrow");
            String voucherremark = dftDyo.getString("voucherremark");
            List<BigDecimal> otherRatios = otherFtblForAdjust.get(ftBlDyo.getLong("id"));
            BigDecimal debitlocalcurrency;
            BigDecimal creditlocalcurrency;
            BigDecimal balancelocalcurrency;
            // With no other ratios for this entry, each non-null amount is scaled by shareratio
            // and rounded half-up to two places, so 0.3333 × 100.00 gives 33.33.
            if (CollectionUtils.isEmpty(otherRatios)) {
                debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null
                        : shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null
                        : shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null
                        : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
            } else {//折算金额=借方/贷方金额－该分录对应其他大项的折算总金额                （解决其他项扣减，但是没有扣完，扣到了主项上的金额）
                // Each other ratio's share is rounded to two places before summing, and the sum is
                // subtracted from the full amount, so rounding remainders land on this entry. For
                // example, a debit of 1000.00 with other ratios 0.3 and 0.25 gives 300.00 + 250.00
                // = 550.00, leaving 450.00. This entry's own shareratio is not used in this
                // branch.
                BigDecimal debitlocalcurrencyotherFtSum = dftDyo.getBigDecimal("debitlocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal creditlocalcurrencyotherFtSum = dftDyo.getBigDecimal("creditlocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal balancelocalcurrencyotherFtSum = dftDyo.getBigDecimal("balancelocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // As in the branch above, a null amount stays null.
                debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("debitlocalcurrency").subtract(debitlocalcurrencyotherFtSum);
                creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("creditlocalcurrency").subtract(creditlocalcurrencyotherFtSum);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("balancelocalcurrency").subtract(balancelocalcurrencyotherFtSum);
            }
            long devproject = ftBlDyo.getLong("devproject");
            Long sbxm = yfxmIdSbxmIdMap.get(devproject);
            // An entry whose devproject has no mapping in yfxmIdSbxmIdMap yields null instead of a
            // row.
            if (sbxm == null) return null;
            return new Object[]{precost, cost, zclx, voucherdate, vouchercode, voucherrow, voucherremark,
                    debitlocalcurrency, creditlocalcurrency, balancelocalcurrency,
                    sbxm, devproject};
        };

        // The value is unboxed directly, so the needWxft parameter must be supplied.
        boolean needWxft = (Boolean) customParams.get("needWxft");

        //表单校验报表
        if (yfxmId != null && showActual && yfxmId != 0L) {//查看实际金额 并 研发项目有值
            if ("edit".equalsIgnoreCase(operationStatus)) {//表单校验
                // In edit status the project must be among the valid projects FzzEditUtils returns
                // for this organisation, period and the 'jjkc' argument.
                List<DynamicObject> yfxmList = FzzEditUtils.queryValidYfmxList(Long.parseLong(orgId), startDate, endDate, "jjkc");
                Set<Long> yfxmIds = yfxmList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
                if (!yfxmIds.contains(yfxmId)) {
                    return new ArrayList<>();
                }
            } else {//费用归集非编辑态都校验
                // In any other status, an rdesd_fzz_xm record must exist for exactly this
                // organisation and project with the same start and end dates.
                QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                        .and(new QFilter("skssqq", QCP.equals, startDate))
                        .and(new QFilter("yfxmxx",QCP.equals,yfxmId))
                        .and(new QFilter("skssqz", QCP.equals, endDate));//期间唯一
                if (!QueryServiceHelper.exists("rdesd_fzz_xm", new QFilter[]{expenseFilter})) {
                    return new ArrayList<>();
                }
            }
        }

        //进度完成且资产类型‘资本化资产’,还会查以前的资本化资产的期间数据
        Map<Date, Date> map = new LinkedHashMap<>(8);
        // Keys are period start dates and values are end dates. Insertion order keeps the
        // requested period first. A history period with the same start date would replace the
        // requested end date in place.
        map.put(startDate, endDate);
        // Compares wcqk with the localized text under key FzzHzDetailRptQueryPlugin_0. Only on a
        // match, and only when zclx is 'capital' in any letter case, are earlier periods added.
        if (ResManager.loadKDString("已完成", "FzzHzDetailRptQueryPlugin_0", "taxc-rdesd", new Object[0]).equals(customParams.get("wcqk")) && "capital".equalsIgnoreCase(zclx)) {
            List<DynamicObject> filterZcDyos = FzzEditUtils.getHistoryZcDyos(startDate, Long.parseLong(orgId), sbxmId);
            if (CollectionUtils.isNotEmpty(filterZcDyos)) {
                for (DynamicObject zcDyo : filterZcDyos) {
                    map.put(zcDyo.getDate("skssqq"), zcDyo.getDate("skssqz"));
                }
            }
        }
        // Preallocates 524,288 slots (512 × 1024).
        List<Object[]> resultList = new ArrayList<>(512 * 1024);
        for (Map.Entry<Date, Date> entry : map.entrySet()) {
            // Queries each period in map order with the same filters and mappers and appends
            // whatever rows come back. Null or empty results are skipped.
            Collection<Object[]> objects = FzzQueryUtils.queryYfDetail(needWxft, showActual, orgId, entry.getKey(), entry.getValue(), operationStatus,
                    sbxmId, yfxmId, zclx, preCostId, childCostIds, type, rdesdWxFtMapInterface, rdesdFtMapInterface);
            if (CollectionUtils.isNotEmpty(objects)) {
                resultList.addAll(objects);
            }
        }
        return resultList;
    }

}
