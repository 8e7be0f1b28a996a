/*
 * Supplies the cumulative detail report for one declaration item, reading organization, period,
 * item and operation status from the query's custom parameters. It passes them to
 * FzzQueryUtils.queryGxData and wraps the returned rows in an Algo DataSet built from ROW_META,
 * whose columns hold a voucher's date, type, number and remark followed by total research spending
 * and nine expense categories.
 */
package kd.taxc.rdesd.report.higntech;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

/**
 * 明细累计计算报表查询插件
 */
public class FzzGxMxRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FzzGxMxRptQueryPlugin.class);
    // 定义报表标头字段
    private static final String[] FIELDS = new String[]{
            "voucherdate",  // 凭证日期
            "vouchertype", // 凭证类型
            "vouchercode", // 凭证号
            "voucherremark", // 摘要
            "total", // 研发总投入
            "ryrgfy", // 人员人工费用
            "zjtrfy", // 直接投入费用
            "zjfyycqdtfy", // 折旧费用与长期待摊费用
            "wxzctxfy", // 无形资产摊消费用
            "sjfy", // 设计费用
            "zbtsfyysyfy", // 装备调试费用与试验费用
            "qtfy", // 其他费用
            "wtjnwbyjkffy", // 委托境内外部研发费用
            "wtjwwbyjkffy" // 委托境外外部研发费用
    };
    // 定义报表字段类型
    private static final DataType[] TYPES = new DataType[]{
            DataType.StringType, // 凭证日期
            DataType.StringType, // 凭证类型
            DataType.StringType, // 凭证号
            DataType.StringType, // 摘要
            DataType.BigDecimalType, // 研发总投入
            DataType.BigDecimalType, // 人员人工费用
            DataType.BigDecimalType, // 直接投入费用
            DataType.BigDecimalType, // 折旧费用与长期待摊费用
            DataType.BigDecimalType, // 无形资产摊消费用
            DataType.BigDecimalType, // 设计费用
            DataType.BigDecimalType, // 装备调试费用与试验费用
            DataType.BigDecimalType, // 其他费用
            DataType.BigDecimalType, // 委托境内外部研发费用
            DataType.BigDecimalType // 委托境外外部研发费用
    };

    /**
     * 根据字段类型创建表头行meta用来生成算法结果集
     */
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    /**
     * 按申报项目查询明细累计数据
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) {
        // These parameters arrive through the form plugin's verifyQuery, which copies the form's
        // custom parameters into the query before it runs.
        Map<String, Object> customParams = reportQueryParam.getCustomParam();
        String skssqq = (String) customParams.get("skssqq");// 所属期起
        String skssqz = (String) customParams.get("skssqz");// 所属期止
        String operationStatus = (String) customParams.get("OperationStatus");
        Long orgId = Long.parseLong(String.valueOf(customParams.get("taxorg")));
        // Both period strings must be in yyyy-MM-dd form, such as the first and last day of a tax
        // period.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // taxorg and sbxmId may arrive as numbers or strings, and String.valueOf followed by
        // parseLong accepts both.
        Long sbxm = Long.parseLong(String.valueOf(customParams.get("sbxmId")));
        // The trailing false is a fixed option of queryGxData; each returned row must hold the 14
        // values in FIELDS order with the types in TYPES.
        Collection<Object[]> datas = FzzQueryUtils.queryGxData(orgId, startDate, endDate, sbxm,operationStatus,false);
        CollectionInput inputs = new CollectionInput(ROW_META, datas);
        // 创建 DataSet
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }
}
