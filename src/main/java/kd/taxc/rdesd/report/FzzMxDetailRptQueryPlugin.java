/*
 * Builds the rows of a detail report for one organization and date range from two entity queries,
 * and hands them to the report as one in-memory DataSet. queryData first runs queryByWxFt, which
 * copies rows of "rdesd_fzzmx_yft" as they are, then queryByFt, which spreads rows of
 * "rdesd_fzzmx_wft" over matching rows of "rdesd_fzz_ftbl" by share ratio. Both passes read the
 * same filter fields and split the range into year slices with getDateDateLinkedHashMap. Both
 * append 16-value arrays in FIELDS order to one shared list. Each slice's period end is 31
 * December when versionfilter is "hsqj", otherwise 30 September of that year.
 */
package kd.taxc.rdesd.report;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 辅助账明细
 **/
public class FzzMxDetailRptQueryPlugin extends AbstractReportListDataPlugin {

	private final static Log logger = LogFactory.getLog(FzzMxDetailRptQueryPlugin.class);

	/**
	 * Column names of every output row; each Object[] built in queryByWxFt and queryByFt must hold
	 * its values in this order.
	 */
	private static final String[] FIELDS = {
			"taxorg", "precost", "cost", "paytype", "voucherdate", "vouchercode",
			"voucherrow", "vouchertype", "voucherremark", "balance", "debitlocalcurrency",
			"creditlocalcurrency", "balancelocalcurrency", "yfxmxx", "sbxm", "version"
	};

	/**
	 * Parallel to FIELDS, 16 entries each: TYPES[i] is the type of column FIELDS[i], so the two
	 * arrays must change together.
	 */
	private static final DataType[] TYPES = {
			DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.LongType, DataType.LongType, DataType.StringType
	};

	/**
	 * Built once and shared by every query call, since the column layout never changes.
	 */
	private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) {
		// Each array from queryData is read by position against ROW_META, so a wrong value count
		// or order breaks the DataSet.
		CollectionInput inputs = new CollectionInput(ROW_META, queryData(reportQueryParam));
		return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
	}

	private Collection<Object[]> queryData(ReportQueryParam reportQueryParam) {
		long time = System.currentTimeMillis();
		// 4096 is only the starting capacity; the list grows as both passes append to it.
		List<Object[]> result = new ArrayList<>(4096);
		// 查询费发账数据
		queryByWxFt(reportQueryParam, result);
		// 查询分摊账数据
		queryByFt(reportQueryParam, result);
		// Logs the milliseconds spent on both passes together.
		logger.info("执行明细查询计算，耗时：{}", System.currentTimeMillis() - time);
		return result;
	}

	/**
	 * A long filter value of 0, or an empty paytypefilter, leaves that condition out of the query.
	 * Rows come back without any change in amount.
	 */
	private void queryByWxFt(ReportQueryParam reportQueryParam, List<Object[]> result) {
		FilterInfo filter = reportQueryParam.getFilter();
		// 获取查询条件
		long taxorgfilter = filter.getLong("taxorgfilter");
		long yfxmxxfilter = filter.getLong("yfxmxxfilter");
		long sbxmfilter = filter.getLong("sbxmfilter");
		Date startDate = filter.getDate("startdate");
		Date endDate = filter.getDate("enddate");
		long costtypefilter = filter.getLong("costtypefilter");
		String versionfilter = filter.getString("versionfilter");
		// Each year slice is queried on its own because skssqq and skssqz must equal one year's
		// period. For example, with "hsqj", 2021-06-01 to 2022-03-31 gives 2021-06-01→2021-12-31
		// and 2022-01-01→2022-03-31.
		LinkedHashMap<Date, Date> linkDateMap = getDateDateLinkedHashMap(startDate, endDate, versionfilter);
		for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
			Date startDatePerYear = entry.getKey();
			Date endDatePerYear = entry.getValue();
			// A slice never crosses a year, so the first day of its start date's year marks the
			// period of the whole slice.
			Date skssqq = DateUtils.getFirstDateOfYear(startDatePerYear);
			// 根据版本更新方式计算本期末
			Date skssqz = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(skssqq) : getLastDateOfSpect(startDatePerYear);
			// 整体查询条件 (组织、所属期起止、凭证日期起止)
			QFilter wxftFilter = new QFilter("taxorg", "=", taxorgfilter)
					.and(new QFilter("skssqq", "=", skssqq))
					.and(new QFilter("skssqz", "=", skssqz));
			// Both bounds are inclusive, so vouchers dated on the slice's first or last day are
			// kept.
			QFilter voucherdateFilter = new QFilter("voucherdate", ">=", startDatePerYear)
					.and("voucherdate", "<=", endDatePerYear);
			wxftFilter.and(voucherdateFilter);
			// 前费用化类型
			long precosttypefilter = filter.getLong("precosttypefilter");
			// The precost filter is read again on each slice, but it has the same value every
			// time.
			if (precosttypefilter != 0) {
				wxftFilter.and(new QFilter("precost", "=", precosttypefilter));
			}
			// 费用化类型
			if (costtypefilter != 0) {
				wxftFilter.and(new QFilter("cost", "=", costtypefilter));
			}
			// 研发项目
			if (yfxmxxfilter != 0) {
				wxftFilter.and(new QFilter("yfxmxx", "=", yfxmxxfilter));
			}
			// 申报纳税项目
			if (sbxmfilter != 0) {
				wxftFilter.and(new QFilter("sbxm", "=", sbxmfilter));
			}
			// 收付类型
			String paytypefilter = filter.getString("paytypefilter");
			if (StringUtils.isNotEmpty(paytypefilter)) {
				QFilter payTypeFilter = new QFilter("paytype", "=", paytypefilter);
				wxftFilter.and(payTypeFilter);
			}
			// 查询费发账
			DynamicObjectCollection wxftDyos = QueryServiceHelper.query("rdesd_fzzmx_yft", "id,taxorg,precost,cost,paytype,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype," +
					"voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,version",
					wxftFilter.toArray());
			// Every fetched row becomes one output row; the yfxmxx value fills the devproject
			// position of the array.
			for (DynamicObject wxftDyo : wxftDyos) {
				long taxorg = wxftDyo.getLong("taxorg");
				long precost = wxftDyo.getLong("precost");
				long cost = wxftDyo.getLong("cost");
				// Formatted as text because the voucherdate column is declared StringType.
				String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
				String vouchercode = wxftDyo.getString("vouchercode");
				String voucherrow = wxftDyo.getString("voucherrow");
				String vouchertype = wxftDyo.getString("vouchertype");
				String voucherremark = wxftDyo.getString("voucherremark");
				BigDecimal debitlocalcurrency = wxftDyo.getBigDecimal("debitlocalcurrency");
				BigDecimal creditlocalcurrency = wxftDyo.getBigDecimal("creditlocalcurrency");
				BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
				String version = wxftDyo.getString("version");
				String balance = wxftDyo.getString("balance");
				String paytype = wxftDyo.getString("paytype");
				long devproject = wxftDyo.getLong("yfxmxx");
				long sbxm = wxftDyo.getLong("sbxm");
				Object[] objects = {taxorg, precost, cost, paytype, voucherdate, vouchercode,
						voucherrow, vouchertype, voucherremark, balance, debitlocalcurrency,
						creditlocalcurrency, balancelocalcurrency, devproject, sbxm, version};
				result.add(objects);
			}
		}
	}

	/**
	 * @Description: 按分摊表分摊待分摊数据
	 * @param: reportQueryParam 查询参数
	 * @param: result 结果集
	 */
	private void queryByFt(ReportQueryParam reportQueryParam, List<Object[]> result) {
		// Any exception is logged and rethrown as a business error, so the report fails instead
		// of showing only part of the rows.
		try {
			FilterInfo filter = reportQueryParam.getFilter();
			// 1. 预处理所有查询条件
			long taxorgfilter = filter.getLong("taxorgfilter");
			long yfxmxxfilter = filter.getLong("yfxmxxfilter");
			long sbxmfilter = filter.getLong("sbxmfilter");
			Date startDate = filter.getDate("startdate");
			Date endDate = filter.getDate("enddate");
			long costtypefilter = filter.getLong("costtypefilter");
			String versionfilter = filter.getString("versionfilter");
			long precosttypefilter = filter.getLong("precosttypefilter");
			String paytypefilter = filter.getString("paytypefilter");
			// 如果跨年，则查询最终结果需要分批汇总
			LinkedHashMap<Date, Date> linkDateMap = getDateDateLinkedHashMap(startDate, endDate, versionfilter);
			// One pass per year slice, with the same split that queryByWxFt used.
			for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
				Date startDatePerYear = entry.getKey();
				Date endDatePerYear = entry.getValue();
				// 查询分摊表
				DynamicObjectCollection ftblDyos = queryFtbl(taxorgfilter, yfxmxxfilter, sbxmfilter, startDatePerYear, endDatePerYear, versionfilter);
				// A slice with no allocation rows gives no spread rows; its rows from the first
				// pass still appear.
				if (CollectionUtils.isEmpty(ftblDyos)) {
					// 分摊表未生成分摊比例时，展示下费发账数据
					continue;
				}
				// 查询待分摊, 待分摊表数据为空时，说明要分摊的都没有，也不需要继续往下走
				DynamicObjectCollection dftDyos = queryDfy(taxorgfilter, startDatePerYear, endDatePerYear, versionfilter,
						precosttypefilter, costtypefilter, paytypefilter);
				// With nothing to spread in this slice, there is no need to loop over the
				// allocation rows.
				if (CollectionUtils.isEmpty(dftDyos)) {
					continue;
				}
				// Each wft row is checked against every allocation row, so one wft row can yield
				// several output rows, one per match.
				for (DynamicObject dftDyo : dftDyos) {
					String monthByWft = dftDyo.getString("month");
					String dftFtRuleId = dftDyo.getString("ftrule");
					// The rule ids are '#'-separated, e.g. "3#7" becomes {"3","7"}. defaultString
					// turns null into "", so the split still works.
					HashSet<String> dftFtRuleIdSet = new HashSet<>(Arrays.asList(StringUtils.defaultString(dftFtRuleId).split("#")));
					for (DynamicObject ftBlDyo : ftblDyos) {
						String monthByFtbl = ftBlDyo.getString("month");
						// 分摊月份不为待分摊月份时，跳过
						if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
							// The month values must match, ignoring case.
							continue;
						}
						// 分摊规则不同时，跳过
						String ftRuleId = ftBlDyo.getString("ftrule");
						// Checked after the split above; a null dftFtRuleId is split as an empty
						// string there and skipped here.
						if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
							continue;
						}
						// Two rows match on rule when their id sets share at least one id. For
						// example, {"3","7"} and {"7","9"} share "7".
						HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
						if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet)) {
							continue;
						}
						// 待分摊收付类型
						String payType = StringUtils.isEmpty(dftDyo.getString("paytype")) ?
								ftBlDyo.getString("devproject.paytype") : dftDyo.getString("paytype");
						// 收付类型过滤
						if (StringUtils.isNotEmpty(paytypefilter) && !paytypefilter.equalsIgnoreCase(payType)) {
							// The row is dropped when a paytypefilter is set and the effective pay
							// type differs from it. The effective type is the wft row's own, or
							// the allocation row's project pay type when that is empty.
							continue;
						}
						// 分配维度
						String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
						// The groupdime value maps through GroupdimeMapEnum to a field name; a
						// blank result skips the allocation row.
						if (StringUtil.isBlank(groupKey)) {
							continue;
						}
						// 分配维度取值不同时, 跳过
						String groupValue = ftBlDyo.getString(groupKey);
						// The field named by groupKey is read from both rows and compared ignoring
						// case. Only rows that share the value are spread.
						if (!StringUtil.equalsIgnoreCase(groupValue, dftDyo.getString(groupKey))) {
							continue;
						}
						BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
						long taxorg = dftDyo.getLong("taxorg");
						long precost = dftDyo.getLong("precost");
						long cost = dftDyo.getLong("cost");
						String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
						String vouchercode = dftDyo.getString("vouchercode");
						String voucherrow = dftDyo.getString("voucherrow");
						String vouchertype = dftDyo.getString("vouchertype");
						String voucherremark = dftDyo.getString("voucherremark");
						// Each amount is the share ratio times the source amount, rounded to 2
						// places half up; a null amount stays null. For example, 0.335 × 1.00
						// gives 0.335, which rounds to 0.34. Since each share is rounded apart,
						// the shares of one source row may not add back to its amount exactly.
						BigDecimal debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null :
								shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
						BigDecimal creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null :
								shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
						BigDecimal balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null :
								shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
						String version = dftDyo.getString("version");
						String balance = dftDyo.getString("balance");
						// Project and sbxm come from the allocation row; all other values come
						// from the wft row.
						long devproject = ftBlDyo.getLong("devproject");
						long sbxm = ftBlDyo.getLong("sbxm");
						Object[] objects = {taxorg, precost, cost, payType, voucherdate, vouchercode,
								voucherrow, vouchertype, voucherremark, balance, debitlocalcurrency,
								creditlocalcurrency, balancelocalcurrency, devproject, sbxm, version};
						result.add(objects);
					}
				}
			}
		} catch (Exception e) {
			// The full stack trace text becomes the message of the business exception.
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
			throw new KDBizException(exceptionStackTraceMessage);
		}
	}

	/**
	 * <p>Description: 获取时间段划分 </p>
	 *
	 * @param: startDate    起始时间
	 * @param: endDate      截止时间
	 * @param: versionfilter 更新方式
	 * @return: 按年度划分的起止日期
	 */
	private LinkedHashMap<Date, Date> getDateDateLinkedHashMap(Date startDate, Date endDate,
															   String versionfilter) {
		// Insertion order keeps the slices in time order for both query passes.
		LinkedHashMap<Date, Date> linkDateMap = new LinkedHashMap<>();
		for (; ; ) {
			// 根据版本更新方式计算本期末
			Date lastDate = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(startDate) :
					getLastDateOfSpect(startDate);
			// This exits when the end year falls before the current period end's year, and nothing
			// more is added. For example, a start of 2023-02-01 and an end of 2022-12-01 give an
			// empty map.
			if (DateUtils.getYearOfDate(endDate) < DateUtils.getYearOfDate(lastDate)) {
				// 业务期末年早于本期末年时，直接返回
				return linkDateMap;
			} else if (endDate.compareTo(lastDate) > 0) {
				// 如果业务期末大于本年度的期末时，可以得到一个完整的年度区间
				linkDateMap.put(startDate, lastDate);
				// The next slice starts on 1 January of the following year.
				startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, 1));
				continue;
			}
			// Reached when the end date falls on or before the current period end. For example,
			// with "hsqj", 2021-06-01 to 2023-03-31 ends with 2023-01-01→2023-03-31 after two full
			// slices.
			break;
		}
		// 存储非完整年区间部分
		linkDateMap.put(startDate, endDate);
		// The remaining part of the range becomes the last slice.
		return linkDateMap;
	}

	/**
	 * <p>Description:  查询分摊表</p>
	 *
	 * @param: taxorgfilter   组织
	 * @param: yfxmxxfilter   研发项目
	 * @param: sbxmfilter     申报项目
	 * @param: startDatefilter 业务期初
	 * @param: endDatefilter  业务期末
	 * @param: versionfilter 更新方式
	 * @return: kd.bos.dataentity.entity.DynamicObjectCollection
	 */
	private DynamicObjectCollection queryFtbl(Long taxorgfilter, Long yfxmxxfilter, Long sbxmfilter, Date startDatefilter, Date endDatefilter, String versionfilter) {
		// 起止日期按整月取
		Date startDate = DateUtils.getFirstDateOfMonth(startDatefilter);
		// The range is widened to whole months, from the first day of the start month to the last
		// day of the end month.
		Date endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDatefilter));
		// The period is taken from the slice's year, in the same way as for the other two
		// entities.
		Date skssqq = DateUtils.getFirstDateOfYear(startDate);
		Date skssqz = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(skssqq) :
				getLastDateOfSpect(startDate);
		QFilter filter1 = new QFilter("taxorg", "=", taxorgfilter)
				.and(new QFilter("skssqq", "=", skssqq))
				.and(new QFilter("skssqz", "=", skssqz));
		// 分摊期间条件
		QFilter voucherdateFilter = new QFilter("startdate", ">=", startDate)
				.and("enddate", "<=", endDate);
		// Keeps allocation rows whose own start and end dates both lie inside the widened range.
		filter1.and(voucherdateFilter);
		// 研发项目
		if (yfxmxxfilter != 0L) {
			// The only caller passes primitive longs, so these boxed values are never null here,
			// and 0 means no filter.
			filter1.and("devproject", "=", yfxmxxfilter);
		}
		// 申报纳税项目
		if (sbxmfilter != 0L) {
			filter1.and("sbxm", "=", sbxmfilter);
		}
		// devproject.paytype is fetched for the pay-type fallback in queryByFt, and groupdime,
		// month, ftrule and shareratio are fetched for its matching and spreading.
		return QueryServiceHelper.query("rdesd_fzz_ftbl", "groupdime,taxorg,costcenter,personno," +
				"personname,devproject,devproject.paytype,sbxm,shareratio,month,ftrule", filter1.toArray());
	}

	/**
	 * <p> Description : 取日期所在年度的 09-30 </p >
	 *
	 * @param: date :
	 * @return: java.util.Date
	 **/
	public static Date getLastDateOfSpect(Date date) {
		// A null date gives null, and nothing is parsed.
		if (date == null) {
			return null;
		}
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		// Keeps only the year of the date. For example, 2023-05-17 becomes "2023-09-30 00:00:00",
		// which is then parsed back to a Date.
		String str = new SimpleDateFormat("yyyy").format(cd.getTime()) + "-09-30 00:00:00";
		return DateUtils.stringToDate2(str, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * <p> Description : 查询待分摊表 </p >
	 *
	 * @param: taxorgfilter     组织
	 * @param: startDateFilter   业务期初
	 * @param: endDateFilter    业务末期
	 * @param: versionfilter    更新方式
	 * @param: precosttypefilter 前费用化类型
	 * @param: costtypefilter   费用化类型
	 * @param: paytypefilter    收付类型
	 * @return: kd.bos.dataentity.entity.DynamicObjectCollection
	 **/
	private DynamicObjectCollection queryDfy(long taxorgfilter, Date startDateFilter, Date endDateFilter,
											 String versionfilter, long precosttypefilter, long costtypefilter, String paytypefilter) {
		// 计算所属期起止
		Date skssqq = DateUtils.getFirstDateOfYear(startDateFilter);
		Date skssqz = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(skssqq) :
				getLastDateOfSpect(startDateFilter);
		// Unlike the other two queries, this one also requires version to equal versionfilter.
		QFilter dftFilter = new QFilter("taxorg", "=", taxorgfilter)
				.and(new QFilter("skssqq", "=", skssqq))
				.and(new QFilter("skssqz", "=", skssqz))
				.and(new QFilter("version", "=", versionfilter));
		QFilter voucherdateFilter = new QFilter("voucherdate", ">=", startDateFilter)
				.and("voucherdate", "<=", endDateFilter);
		dftFilter.and(voucherdateFilter);
		// 前费用化类型
		if (precosttypefilter != 0) {
			dftFilter.and(new QFilter("precost", "=", precosttypefilter));
		}
		// 费用化类型
		if (costtypefilter != 0) {
			dftFilter.and(new QFilter("cost", "=", costtypefilter));
		}
		if (StringUtils.isNotEmpty(paytypefilter)) {
			// The pay-type filter here excludes the opposite type instead of matching the chosen
			// one. "cost" excludes "capital", and any other value excludes "cost". Rows with an
			// empty paytype therefore pass, and queryByFt then applies the exact filter to the
			// effective pay type.
			QFilter payTypeFilter = new QFilter("paytype", "!=", "cost".equalsIgnoreCase(paytypefilter) ? "capital" : "cost");
			dftFilter.and(payTypeFilter);
		}
		// Only rows with withinallocate "1", bkjjkc false and baseproject 0 are spread.
		dftFilter.and("withinallocate", "=", "1");
		dftFilter.and("bkjjkc", "=", false);
		// 非基地项目
		dftFilter.and("baseproject", "=", 0L);
		// month and ftrule are fetched so queryByFt can pair these rows with allocation rows.
		return QueryServiceHelper.query("rdesd_fzzmx_wft",
				"id,taxorg,precost,cost,paytype,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark," +
						"debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,version,month,ftrule",
				dftFilter.toArray());
	}

}
