/*
 * Builds the rows of a detail report of research expense voucher lines for one tax organization,
 * filtered by a date range and by optional cost type, project and declaration item. query wraps
 * the rows from queryData in an Algo DataSet shaped by ROW_META. queryData first appends rows read
 * as-is from rdesd_fzzmx_gx_yft. It then appends rows made by matching rdesd_fzzmx_gx_wft entries
 * against rdesd_fzz_gx_ftbl allocation ledger rows and scaling each entry's amounts by the
 * ledger's share ratio. Both passes split the filter range into calendar-year pieces with
 * getDateDateLinkedHashMap and query each year on its own.
 */
package kd.taxc.rdesd.report.higntech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FzzGxMxDetailRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FzzGxMxDetailRptQueryPlugin.class);
    // 定义报表标头字段
    private static final String[] FIELDS = new String[]{
            "taxorg",                     // 纳税组织
            "cost",                       // 研发费用类型
            "voucherdate",             // 凭证日期
            "vouchercode",              // 凭证号
            "voucherrow",              // 分录号
            "vouchertype",               // 凭证类型
            "voucherremark",             // 摘要
            "balance",                    // 余额方向
            "debitlocalcurrency",         // 借方
            "creditlocalcurrency",       // 贷方
            "balancelocalcurrency",    // 余额
            "yfxmxx",           // 研发项目
            "sbxm" // 申报项目
    };
    // 定义报表字段类型
    private static final DataType[] TYPES = new DataType[]{
            DataType.LongType,      // 纳税组织
            DataType.LongType,      // 研发费用类型
            DataType.StringType,            // 凭证日期
            DataType.StringType,            // 凭证号
            DataType.StringType,            // 分录号
            DataType.StringType,            // 凭证类型
            DataType.StringType,            // 摘要
            DataType.StringType,            // 余额方向
            DataType.BigDecimalType,                 // 借方
            DataType.BigDecimalType,                 // 贷方
            DataType.BigDecimalType,               // 余额
            DataType.LongType ,          // 研发项目
            DataType.LongType          // 申报项目
    };

    // 根据字段类型创建表头行meta用来生成算法结果集
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    /**
     * Every Object[] handed to CollectionInput must hold the 13 values in FIELDS order with the
     * TYPES types, because ROW_META is the only schema of the DataSet.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) {
        CollectionInput inputs = new CollectionInput(ROW_META,queryData( reportQueryParam));
        // 创建 DataSet
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 获取明细台账报表展示数据
     */
    private Collection<Object[]> queryData(ReportQueryParam reportQueryParam) {
        long time = System.currentTimeMillis();
        // Directly attributable rows come first, then the allocated rows, so the report shows them
        // in that order before any sorting the framework applies.
        List<Object[]> result = new ArrayList<>(4 * 1024);
        // 查询无法归属数据
        queryByWxFt(reportQueryParam, result);
        // 查询可归属数据
        queryByFt(reportQueryParam, result);
        logger.info("执行明细查询计算，耗时：{}", (System.currentTimeMillis() - time));
        return result;
    }

    /**
     * 查询无法分摊的数据集合
     */
    private void queryByWxFt(ReportQueryParam reportQueryParam,List<Object[]> result){
        // A filter value of 0 for cost type, project or declaration item means no restriction, but
        // taxorg is always applied, even when it is 0.
        FilterInfo filter = reportQueryParam.getFilter();
        long taxorgfilter = filter.getLong("taxorgfilter");
        long yfxmxxfilter = filter.getLong("yfxmxxfilter");
        long sbxmfilter = filter.getLong("sbxmfilter");
        Date startDate = filter.getDate("startdate");
        Date endDate = filter.getDate("enddate");
        long costtypefilter = filter.getLong("costtypefilter");
        // Each entry covers at most one calendar year, so the year-bound skssqq/skssqz equality
        // filter below matches every voucher date in that piece.
        LinkedHashMap<Date, Date> linkDateMap = getDateDateLinkedHashMap(startDate, endDate);
        for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
            Date startDatePerYear = entry.getKey();     // 开始日期
            Date endDatePerYear = entry.getValue();     // 结束日期
            Date skssqq = DateUtils.getFirstDateOfYear(startDatePerYear);
            Date skssqz = DateUtils.getLastDateOfYear(skssqq);
            // skssqq is derived from the piece start, so for a piece running from March 15 to
            // December 31 of year Y the period bounds are January 1 and December 31 of year Y.
            QFilter wxftFilter = new QFilter("taxorg", QCP.equals, taxorgfilter).and(new QFilter("skssqq", QCP.equals, skssqq)).and(new QFilter("skssqz", QCP.equals, skssqz));
            QFilter voucherdateFilter = new QFilter("voucherdate", QCP.large_equals, startDatePerYear).and("voucherdate", QCP.less_equals, endDatePerYear);
            wxftFilter.and(voucherdateFilter);
            if(costtypefilter!=0){
                wxftFilter.and(new QFilter("cost", QCP.equals,costtypefilter));
            }
            if(yfxmxxfilter!=0){
                wxftFilter.and(new QFilter("yfxmxx", QCP.equals,yfxmxxfilter));
            }
            if(sbxmfilter!=0){
                wxftFilter.and(new QFilter("sbxm", QCP.equals,sbxmfilter));
            }
            // The selected field names must cover every key read in the loop below, or
            // getLong/getString on a missing property fails.
            DynamicObjectCollection wxftDyos = QueryServiceHelper.query("rdesd_fzzmx_gx_yft", "id,taxorg,cost,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance", wxftFilter.toArray());
            for (DynamicObject wxftDyo : wxftDyos) {
                long taxorg = wxftDyo.getLong("taxorg");
                long cost = wxftDyo.getLong("cost");
                String voucherdate =DateUtils.format(wxftDyo.getDate("voucherdate"),"yyyy-MM-dd");
                String vouchercode = wxftDyo.getString("vouchercode");
                String voucherrow = wxftDyo.getString("voucherrow");
                String vouchertype = wxftDyo.getString("vouchertype");
                String voucherremark = wxftDyo.getString("voucherremark");
                BigDecimal debitlocalcurrency = wxftDyo.getBigDecimal("debitlocalcurrency");
                BigDecimal creditlocalcurrency = wxftDyo.getBigDecimal("creditlocalcurrency");
                BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
                String balance = wxftDyo.getString("balance");
                long devproject = wxftDyo.getLong("yfxmxx");
                long sbxm = wxftDyo.getLong("sbxm");
                // Value order follows FIELDS, so balance comes before the three amounts even
                // though it is read after them.
                Object[] objects = {taxorg,
                        cost,
                        voucherdate,
                        vouchercode,
                        voucherrow,
                        vouchertype,
                        voucherremark,
                        balance,
                        debitlocalcurrency,
                        creditlocalcurrency,
                        balancelocalcurrency,
                        devproject,sbxm};
                result.add(objects);
            }
        }
    }

    /**
     * 查询可分摊数据
     */
    private void queryByFt(ReportQueryParam reportQueryParam,List<Object[]> result){
        // Any failure here is logged and rethrown as a business error, so the report fails
        // instead of showing only the rows already gathered.
        try {
            FilterInfo filter = reportQueryParam.getFilter();
            long taxorgfilter = filter.getLong("taxorgfilter");
            long yfxmxxfilter = filter.getLong("yfxmxxfilter");
            long sbxmfilter = filter.getLong("sbxmfilter");
            long costtypefilter = filter.getLong("costtypefilter");
            Date startDate = filter.getDate("startdate");
            Date endDate = filter.getDate("enddate");
            LinkedHashMap<Date, Date> linkDateMap = getDateDateLinkedHashMap(startDate, endDate);
            for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
                Date startDatePerYear = entry.getKey();     // 开始日期
                Date endDatePerYear = entry.getValue();     // 结束日期
                // 查询分摊台账 在这里使用研发项目信息和申报项目信息进行一个频繁的扫库来过滤掉
                DynamicObjectCollection ftblDyos = queryFtbl(taxorgfilter,yfxmxxfilter,sbxmfilter,startDatePerYear, endDatePerYear);
                // Without ledger rows for the year nothing can be allocated, so the pending-entry
                // query for that year is skipped.
                if (CollectionUtils.isEmpty(ftblDyos)) {
                    continue;
                }
                // 查询待分摊数据
                DynamicObjectCollection dftDyos = queryDfy(taxorgfilter,startDatePerYear, endDatePerYear,costtypefilter);
                if (CollectionUtils.isEmpty(dftDyos)){
                    continue;
                }
                for (DynamicObject dftDyo : dftDyos) {
                    String monthByWft = dftDyo.getString("month");
                    String dftFtRuleId = dftDyo.getString("ftrule");
                    // defaultString turns a null ftrule into an empty string, so the split cannot
                    // throw; the empty case is then dropped by the isEmpty check below.
                    HashSet<String> dftFtRuleIdSet = new HashSet<>(Arrays.asList(StringUtils.defaultString(dftFtRuleId).split("#")));
                    for (DynamicObject ftBlDyo : ftblDyos) {
                        String monthByFtbl = ftBlDyo.getString("month");
                        // A pending entry is only combined with ledger rows of the same month
                        // string, compared without regard to case.
                        if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                            continue;
                        }
                        String ftRuleId = ftBlDyo.getString("ftrule");
                        // An entry or ledger row with an empty ftrule matches nothing and is
                        // skipped.
                        if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                            continue;
                        }
                        HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                        // Rules are '#'-separated id lists; one shared id is enough, e.g. "1#2"
                        // and "2#5" match through 2, while "1#2" and "3" do not.
                        if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet)) {
                            continue;
                        }
                        // groupdime on the ledger row names the dimension field, such as cost
                        // center or person, whose value must be equal on both rows; an unmapped
                        // dimension skips the ledger row.
                        String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                        if (StringUtil.isBlank(groupKey)) {
                            continue;
                        }

                        // The mapped key is read from both rows, so it has to be among the fields
                        // selected in queryFtbl and queryDfy.
                        String groupValue = ftBlDyo.getString(groupKey);
                        if (!StringUtil.equalsIgnoreCase(groupValue, dftDyo.getString(groupKey))){
                            continue;
                        }
                        // 到了这里分摊规则，月份一致而且归属维度一致
                        BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
                        // One pending entry yields a row for every ledger row it matches. Each
                        // non-null amount is multiplied by shareratio and rounded half up to 2
                        // decimals, e.g. 0.25 × 10.10 = 2.5250 gives 2.53; a null amount stays
                        // null.
                        long taxorg = dftDyo.getLong("taxorg");
                        long cost = dftDyo.getLong("cost");
                        String voucherdate =DateUtils.format(dftDyo.getDate("voucherdate"),"yyyy-MM-dd");
                        String vouchercode = dftDyo.getString("vouchercode");
                        String voucherrow = dftDyo.getString("voucherrow");
                        String vouchertype = dftDyo.getString("vouchertype");
                        String voucherremark = dftDyo.getString("voucherremark");
                        // 借方分摊后金额
                        BigDecimal debitlocalcurrency = (dftDyo.getBigDecimal("debitlocalcurrency") == null) ? null :
                                shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        // 贷方分摊后金额
                        BigDecimal creditlocalcurrency = (dftDyo.getBigDecimal("creditlocalcurrency") == null)? null :
                                shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        // 余额分摊后金额
                        BigDecimal balancelocalcurrency =
                                (dftDyo.getBigDecimal("balancelocalcurrency") == null)? null :
                                        shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        String balance = dftDyo.getString("balance");
                        // Project and declaration item come from the ledger row, while
                        // organization, cost and voucher data come from the pending entry.
                        long devproject = ftBlDyo.getLong("devproject");
                        long sbxm = ftBlDyo.getLong("sbxm");
                        Object[] objects = {taxorg,
                                cost,
                                voucherdate,
                                vouchercode,
                                voucherrow,
                                vouchertype,
                                voucherremark,
                                balance,
                                debitlocalcurrency,
                                creditlocalcurrency,
                                balancelocalcurrency,
                                devproject,sbxm};
                        result.add(objects);
                    }
                }
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:"+exceptionStackTraceMessage);
            throw new KDBizException(exceptionStackTraceMessage);
        }
    }

    /**
     * 查询分摊台账数据
     */
    private DynamicObjectCollection queryFtbl(long taxorgfilter, long yfxmxxfilter, long sbxmfilter,Date startDateFilter, Date endDateFilter) {
        // 先拿到当前月份的起止时间第一天和最后一天
        Date startDate = DateUtils.getFirstDateOfMonth(startDateFilter);
        // getDayFirst of the month's last day keeps the end bound at the start of that day, so
        // ledger rows whose enddate is that day still pass the less-or-equal test.
        Date endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDateFilter));  // 月份账单的结束时间也要包含本月最后一天
        Date skssqq = DateUtils.getFirstDateOfYear(startDate);
        Date skssqz = DateUtils.getLastDateOfYear(skssqq);
        QFilter filter1 = new QFilter("taxorg", QCP.equals, taxorgfilter).and("skssqq", QCP.equals, skssqq).and("skssqz", QCP.equals, skssqz);
        // Only ledger rows whose whole startdate–enddate period lies inside the widened month
        // range are returned.
        QFilter voucherdateFilter = new QFilter("startdate", QCP.large_equals, startDate).and("enddate", QCP.less_equals, endDate);
        filter1.and(voucherdateFilter);
        // Here the project filter is compared with the devproject field, where the attributable
        // query compares it with yfxmxx.
        if(yfxmxxfilter!=0){
            filter1.and("devproject", QCP.equals,yfxmxxfilter);
        }
        if(sbxmfilter!=0){
            filter1.and("sbxm", QCP.equals,sbxmfilter);
        }
        return QueryServiceHelper.query("rdesd_fzz_gx_ftbl", "groupdime,taxorg,costcenter,personno,personname,devproject,devproject.paytype,sbxm,shareratio,month,ftrule", filter1.toArray());
    }

    /**
     * Returns September 30 of the given date's year at 00:00:00, for any date in year Y, or null
     * for a null date.
     */
    public static Date getLastDateOfSpect(Date date) {
        if (date == null) {
            return null;
        } else {
            Calendar cd = Calendar.getInstance();
            cd.setTime(date);
            // Only the year is taken from the date, so month, day and time of the input do not
            // affect the result.
            String str = (new SimpleDateFormat("yyyy")).format(cd.getTime()) + "-09-30 00:00:00";
            return DateUtils.stringToDate2(str, "yyyy-MM-dd HH:mm:ss");
        }
    }

    /**
     * 查询待分摊数据集合
     * @param startDate 起始时间
     * @param endDate  结束时间
     */
    private DynamicObjectCollection queryDfy(long taxorgfilter,Date startDate, Date endDate,long costtypefilter) {
        // The period bounds come from the year of startDate, which matches the calendar-year
        // pieces produced by getDateDateLinkedHashMap.
        Date skssqq = DateUtils.getFirstDateOfYear(startDate);
        Date skssqz = DateUtils.getLastDateOfYear(skssqq);
        QFilter dftFilter = new QFilter("taxorg", QCP.equals,taxorgfilter).and(new QFilter("skssqq", QCP.equals, skssqq)).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter voucherdateFilter = new QFilter("voucherdate", QCP.large_equals, startDate).and("voucherdate", QCP.less_equals, endDate);
        dftFilter.and(voucherdateFilter);
        if(costtypefilter!=0){
            dftFilter.and(new QFilter("cost", QCP.equals,costtypefilter));
        }
        // 到这里查询参与分摊的待分摊数据
        dftFilter.and("withinallocate", QCP.equals,"1");
        // Besides the withinallocate flag, only rows with bkjjkc false and baseproject equal to 0
        // take part in allocation.
        dftFilter.and("bkjjkc", QCP.equals,false);
        dftFilter.and("baseproject", QCP.equals,0L);
        return QueryServiceHelper.query("rdesd_fzzmx_gx_wft",
                "id,taxorg,cost,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype" +
                        ",voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,month,ftrule", dftFilter.toArray());
    }

    /**
     * 根据结束时间和开始时间把中间所有年份取出来
     */
    private LinkedHashMap<Date, Date> getDateDateLinkedHashMap(Date startDate, Date endDate) {
        // The map is keyed by piece start and keeps insertion order, so pieces come out
        // chronologically. If endDate is in an earlier year than startDate, the map is left empty.
        LinkedHashMap<Date, Date> linkDateMap = new LinkedHashMap<>();
        while (true) {
            Date lastDate = DateUtils.getLastDateOfYear(startDate);
            // Stops once endDate's year is before the year now being processed, which ends the
            // loop when the range ends exactly on a year's last date.
            if (DateUtils.getYearOfDate(endDate) < DateUtils.getYearOfDate(lastDate)) {
                break;
            }
            // For a range from March 15 of year Y to June 30 of year Y+2 this gives three pieces:
            // March 15–December 31 of Y, January 1–December 31 of Y+1, and January 1–June 30 of
            // Y+2.
            if (endDate.compareTo(lastDate) > 0) {
                linkDateMap.put(startDate, lastDate);
            } else {
                linkDateMap.put(startDate, endDate);
                break;
            }
            // Every piece after the first starts on January 1 of the next year, whatever day the
            // original start fell on.
            startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, 1));
        }
        return linkDateMap;
    }

}
