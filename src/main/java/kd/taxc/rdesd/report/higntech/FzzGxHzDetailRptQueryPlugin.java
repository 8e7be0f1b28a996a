/*
 * Builds the rows of a cost-allocation detail report as an in-memory DataSet with a fixed
 * ten-column layout. query reads the custom parameters that the form plugin copied in, and
 * queryData parses them into dates and IDs. When a nonzero R&D project is requested with
 * showActual set, queryData first checks that the project is valid for the period and returns no
 * rows if it is not. It then hands two row-mapping callbacks to FzzQueryUtils.queryGxDetail: one
 * for entries copied as they are, and one for entries split across R&D projects by ratio. Each
 * callback must return its values in the order given by FIELDS.
 */
package kd.taxc.rdesd.report.higntech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;
import kd.taxc.rdesd.common.util.RdesdFtMapInterface;
import kd.taxc.rdesd.common.util.RdesdWxFtMapInterface;

import org.apache.commons.collections4.CollectionUtils;

public class FzzGxHzDetailRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger              = LogFactory.getLog(FzzGxHzDetailRptQueryPlugin.class);
    /**
     * 字段
     */
    private static final String[] FIELDS = {
            "cost",
            "voucherdate",
            "vouchercode",
            "voucherrow",
            "voucherremark",
            "debitlocalcurrency",
            "creditlocalcurrency",
            "balancelocalcurrency",
            "sbxm",
            "yfxmxx"
    };

    /**
     * Matches FIELDS index by index, so adding, removing or reordering a column means changing
     * both arrays and the Object[] built in both callbacks.
     */
    private static final DataType[] TYPES = {
            DataType.LongType,      //成本费用
            DataType.StringType,    //业务日期
            DataType.StringType,    //凭证字号
            DataType.StringType,    //分录行号
            DataType.StringType,    //摘要
            DataType.BigDecimalType,//借方（本位币）
            DataType.BigDecimalType,//贷方（本位币）
            DataType.BigDecimalType,//余额（本位币）
            DataType.LongType,      //申报项目
            DataType.LongType       //研发项目
    };

    /**
     * RowMeta
     */
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    /**
     * The report engine calls this; the rows come from queryData, are wrapped with ROW_META and
     * returned as a single-input DataSet.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) {
        // 获取请求参数
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // 执行查询
        Collection<Object[]> result = queryData(customParam);
        // 创建Input
        CollectionInput inputs = new CollectionInput(ROW_META, result);
        // 返回数据集
        return Algo.create(getClass().getName()).createDataSet(new Input[]{inputs});
    }

    private Collection<Object[]> queryData(Map<String, Object> customParams) {
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        // Both period bounds must be in yyyy-MM-dd form, and the same Date values are used later
        // as exact-match filter values.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("orgId");
        // The declaration-project and R&D-project IDs may arrive as any type or be absent; they
        // are parsed through String.valueOf and stay null when absent.
        Long sbxmId = customParams.get("sbxmId") == null ? null : Long.parseLong(String.valueOf(customParams.get("sbxmId")));
        Long yfxmId = customParams.get("yfxmId") == null ? null : Long.parseLong(String.valueOf(customParams.get("yfxmId")));
        String zclx = (String) customParams.get("zclx");
        Long costId = Long.parseLong(String.valueOf(customParams.get("costId")));
        String cellid = (String) customParams.get("cellid");
        // When showActual is absent it counts as false, which also turns off the project pre-check
        // below.
        Boolean showActual = customParams.get("showActual") == null ? Boolean.FALSE : (Boolean) customParams.get("showActual");
        // Maps an entry with no ratio split. The amounts are copied unchanged, and the declaration
        // project and R&D project come straight from the entry's own sbxm and yfxmxx fields.
        RdesdWxFtMapInterface rdesdWxFtMapInterface = (wxftDyo) -> {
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
            return new Object[]{cost, voucherdate, vouchercode, voucherrow, voucherremark, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, sbxm, devproject};
        };
        // 辅助核算分摊明细数据的回调
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjust) -> {
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String voucherrow = dftDyo.getString("voucherrow");
            String voucherremark = dftDyo.getString("voucherremark");
            // otherFtblForAdjust is keyed by the ratio record's id and holds the ratios of the
            // other projects that share the same expense entry.
            List<BigDecimal> otherRatios = otherFtblForAdjust.get(ftBlDyo.getLong("id"));
            BigDecimal debitlocalcurrency;
            BigDecimal creditlocalcurrency;
            BigDecimal balancelocalcurrency;

            //一个费用明细分配多个研发项目的分配比例
            if (CollectionUtils.isEmpty(otherRatios)) {
                // With no other ratios, each amount is the ratio times the entry amount, rounded
                // half-up to 2 places. For example, 0.25 × 123.45 = 30.8625 gives 30.86.
                debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);//贷方本币
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);//余额本币
            } else {
                //其他研发项目的总金额，用费用总额减去
                BigDecimal debitlocalcurrencyotherFtSum = dftDyo.getBigDecimal("debitlocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);//已分配借方本币
                // Each other project's share is rounded separately before summing, and this row
                // takes what is left. For debit 100.00 and other ratios 0.3333 and 0.3333, the
                // others get 33.33 + 33.33 = 66.66, so this row gets 33.34 and the parts add back
                // to 100.00. In this branch the row's own shareratio is not used.
                BigDecimal creditlocalcurrencyotherFtSum = dftDyo.getBigDecimal("creditlocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);//已分配贷方本币
                BigDecimal balancelocalcurrencyotherFtSum = dftDyo.getBigDecimal("balancelocalcurrency") == null ? BigDecimal.ZERO
                        : otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);//已分配余额本币

                // As in the single-ratio branch above, a null amount stays null.
                debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("debitlocalcurrency").subtract(debitlocalcurrencyotherFtSum);//借方本币
                creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("creditlocalcurrency").subtract(creditlocalcurrencyotherFtSum);//贷方本币
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null
                        : dftDyo.getBigDecimal("balancelocalcurrency").subtract(balancelocalcurrencyotherFtSum);//余额本币
            }

            long devproject = ftBlDyo.getLong("devproject");
            Long sbxm = yfxmIdSbxmIdMap.get(devproject);
            // When the R&D project has no declaration project in the map, the callback returns
            // null instead of a row.
            if (sbxm == null) {
                return null;
            }
            return new Object[]{cost, voucherdate, vouchercode, voucherrow, voucherremark, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, sbxm, devproject};
        };
        // needWxft is read as a boolean; it is passed on to queryGxDetail together with both
        // callbacks.
        boolean needWxft = (boolean) customParams.get("needWxft");
        // The validity pre-check runs only when a nonzero R&D project is requested with showActual
        // true; in every other case the query goes straight to queryGxDetail.
        if (yfxmId != null && showActual && yfxmId != 0) {
            // In edit status, the project must be among those that FzzEditUtils.queryValidYfmxList
            // returns for the org and period; otherwise the result is an empty list.
            if ("edit".equalsIgnoreCase(operationStatus)) {
                List<DynamicObject> yfxmList = FzzEditUtils.queryValidYfmxList(Long.parseLong(orgId), startDate, endDate, "gqrd");
                Set<Long> yfxmIds = yfxmList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
                if (!yfxmIds.contains(yfxmId)) {
                    return new ArrayList<>();
                }
            } else {
                // Outside edit status, a rdesd_fzz_gx_xm record must exist with this tax org, this
                // R&D project and exactly the same period start and end; otherwise the result is
                // an empty list.
                QFilter expenseFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                        .and(new QFilter("skssqq", "=", startDate))
                        .and(new QFilter("yfxmxx", "=", yfxmId))
                        .and(new QFilter("skssqz", "=", endDate));
                boolean exists = QueryServiceHelper.exists("rdesd_fzz_gx_xm", new QFilter[]{expenseFilter});
                if (!exists)
                    return new ArrayList<>();
            }
        }
        // Passes sbxmId, yfxmId and costId through, along with both mapping callbacks;
        // queryGxDetail produces the final row collection.
        return FzzQueryUtils.queryGxDetail(needWxft, showActual, orgId, startDate, endDate, operationStatus, sbxmId, yfxmId, costId, rdesdWxFtMapInterface, rdesdFtMapInterface);
    }
}
