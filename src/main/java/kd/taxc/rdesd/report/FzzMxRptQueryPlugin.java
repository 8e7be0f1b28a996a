/*
 * Builds the report rows for one organization and one sbxm value. It reads the period bounds and
 * options from the custom params that FzzMxRptPlugin copies in and collects one or more period
 * ranges. It calls FzzQueryUtils.queryYfData once per range and puts all returned rows into one
 * list. That list becomes an in-memory DataSet with the 14 columns of FIELDS.
 */
package kd.taxc.rdesd.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 辅助账明细 明细
 **/
public class FzzMxRptQueryPlugin extends AbstractReportListDataPlugin {

    private final static Log logger = LogFactory.getLog(FzzMxRptQueryPlugin.class);

    /**
     * Parallel to TYPES, 14 entries each; rows from queryYfData are read by position against this
     * layout.
     */
    private static final String[] FIELDS = {
            "voucherdate", "vouchertype", "vouchercode",
            "voucherremark", "kjpzjz", "sfgd",
            "ryrg", "zjtr", "zjfy",
            "wxzctx", "xcpsjf", "qt",
            "jnjg", "wtjwjg"
    };

    private static final DataType[] TYPES = {
            DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType
    };

    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) {
        Map<String, Object> customParams = reportQueryParam.getCustomParam();
        // 查询条件
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        Long orgId = Long.parseLong(String.valueOf(customParams.get("taxorg")));
        // skssqq and skssqz must be "yyyy-MM-dd" strings.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        Long sbxm = Long.parseLong(String.valueOf(customParams.get("sbxm")));
        String zclx = (String) customParams.get("zclx");

        // Keyed by period start, so the requested period comes first. A historical period with the
        // same start date replaces the end date already stored for it.
        Map<Date, Date> map = new LinkedHashMap<>(8);
        map.put(startDate, endDate);
        // History periods are added only when wcqk equals the localized text that ResManager loads
        // for "FzzMxRptQueryPlugin_0" and zclx is "capital", ignoring case.
        if (ResManager.loadKDString("已完成", "FzzMxRptQueryPlugin_0", "taxc-rdesd", new Object[0]).equals(customParams.get("wcqk")) &&
                "capital".equalsIgnoreCase(zclx)) {
            // 已完成且资本化时，补充历史归集方案的所属期起止
            List<DynamicObject> filterZcDyos = FzzEditUtils.getHistoryZcDyos(startDate, orgId, sbxm);
            if (CollectionUtils.isNotEmpty(filterZcDyos)) {
                for (DynamicObject zcDyo : filterZcDyos) {
                    map.put(zcDyo.getDate("skssqq"), zcDyo.getDate("skssqz"));
                }
            }
        }

        // 512 * 1024 gives a starting capacity of 524288 slots.
        List<Object[]> resultList = new ArrayList<>(512 * 1024);
        for (Map.Entry<Date, Date> entry : map.entrySet()) {
            // Runs one query per period range and adds its rows to the list in map order.
            Collection<Object[]> objects = FzzQueryUtils.queryYfData(orgId, entry.getKey(), entry.getValue(), sbxm, zclx, operationStatus, false);
            if (CollectionUtils.isNotEmpty(objects)) {
                resultList.addAll(objects);
            }
        }
        CollectionInput inputs = new CollectionInput(ROW_META, resultList);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

}
