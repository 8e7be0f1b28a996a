/*
 * Builds an .xlsx workbook of research and development expense ledger rows for one declaration
 * project and period, uploads it to the attachment file service and returns the resulting path.
 * downloadExcelFile drives the flow. It loads the project record, adjusts its name through
 * FzzExportUtils.checkSheetName, derives the file name in getFileName, assembles the sheet in
 * buildExcel and hands the workbook to upload, which also disposes of it. buildExcel writes five
 * fixed heading rows, then one fourteen-column row per queried entry, then a totals row and a
 * signature row, starting a new sheet whenever the row limit is reached. The cell helpers share
 * one style object that getStyle makes once per workbook.
 */
package kd.taxc.rdesd.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class FzzMxbV2ExportUtils {
    private static final Log logger = LogFactory.getLog(FzzMxbV2ExportUtils.class);
    /**
     * Version code for the third-quarter prepayment period. getFileName picks it for any end date
     * that does not fall on the last day of the year, then compares against it to choose the
     * label.
     */
    private static final String DSYJ = "dsyj";

    public static String downloadExcelFile(Long orgId, Long sbxmId, String paytype, Date startDate, Date endDate, String operationStatus) {
        long time = System.currentTimeMillis();
        QFilter sbxmFilter = new QFilter("id", "=", sbxmId);
        // The project record's name and number feed both the sheet name and the row-1 header, and
        // its id keys every later query.
        DynamicObject rdesdSbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,name,number", sbxmFilter.toArray());
        String sbxmmc = rdesdSbxmxx.getString("name");
        List<String> names = Collections.singletonList(rdesdSbxmxx.getString("name"));
        // checkSheetName is given only this one name. The returned map is read with getOrDefault,
        // so a name absent from it is used unchanged.
        Map<String, String> errorSheetNameMap = FzzExportUtils.checkSheetName(names);
        sbxmmc = errorSheetNameMap.getOrDefault(sbxmmc, sbxmmc);

        // The adjusted name goes into the file name. The same map is passed on so that buildExcel
        // applies it to the sheet name, while the row-1 header still shows the raw name.
        String fileName = getFileName(orgId, sbxmmc, startDate, endDate);
        SXSSFWorkbook workbook = buildExcel(orgId, rdesdSbxmxx, paytype, startDate, endDate, errorSheetNameMap, operationStatus);
        // 上传excel文件,并获取导出文件的路径
        String upload = upload(fileName, workbook);
        // The returned value is whatever upload gives back, which is an empty string when writing
        // or uploading failed.
        long endTime = System.currentTimeMillis();
        logger.info("导出插件执行耗时：{}", endTime - time);
        return upload;
    }


    /**
     * 构建导出的Excel
     *
     * @param orgId
     * @param rdesdSbxmxx
     * @param startDate
     * @param endDate
     * @return
     */
    public static SXSSFWorkbook buildExcel(Long orgId, DynamicObject rdesdSbxmxx, String paytype, Date startDate, Date endDate, Map<String, String> errorSheetNameMap, String operationStatus) {
        // 创建一个Excel文件
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        // 创建一个工作簿
        String name = rdesdSbxmxx.getString("name");
        // The sheet name uses the adjusted name when checkSheetName supplied one. Any continuation
        // sheets later reuse the same base name.
        SXSSFSheet sheet = workbook.createSheet(errorSheetNameMap.getOrDefault(name, name));
        // rowIndex is the next row to create on the current sheet. The header takes rows 0 to 4,
        // so data starts at row 5 on the first sheet and at row 0 on a continuation sheet, which
        // carries no headings.
        int rowIndex = 0;
        // 创建默认的单元格样式
        CellStyle cellStyle = getStyle(workbook);

        // 合并单元格
        CellRangeAddress titleAddress = new CellRangeAddress(0, 0, 0, 13);
        // The title spans all fourteen columns, 0 to 13, the same width as the data rows.
        sheet.addMergedRegion(titleAddress);
        // 创建第一行的标题
        SXSSFRow row = sheet.createRow(rowIndex);
        rowIndex++;
        // 设置第一行标题的名称
        String yfzcText = ResManager.loadKDString("研发支出辅助账", "FzzMxbV2ExportUtils_0", "taxc-rdesd", new Object[0]);// 研发支出辅助账
        createMergeRegionCell(yfzcText, row, cellStyle, 0, titleAddress, sheet);
        // 创建第二行
        SXSSFRow headRow1 = sheet.createRow(rowIndex);
        rowIndex++;

        // 合并单元格
        CellRangeAddress cra1 = new CellRangeAddress(1, 1, 0, 2);
        sheet.addMergedRegion(cra1);
        String projectNumberText = ResManager.loadKDString("项目编号：", "FzzMxbV2ExportUtils_1", "taxc-rdesd", new Object[0]);// 项目编号：
        createMergeRegionCell(projectNumberText, headRow1, cellStyle, 0, cra1, sheet);
        // 合并单元格并写入数据
        CellRangeAddress cra2 = new CellRangeAddress(1, 1, 3, 4);
        sheet.addMergedRegion(cra2);
        String xmbh = rdesdSbxmxx.getString("number");
        createMergeRegionCell(xmbh, headRow1, cellStyle, 3, cra2, sheet);

        // 项目名称
        String projectNameText = ResManager.loadKDString("项目名称：", "FzzMxbV2ExportUtils_2", "taxc-rdesd", new Object[0]);// 项目名称：
        createCell(projectNameText, headRow1, cellStyle, 5);
        createCell(rdesdSbxmxx.getString("name"), headRow1, cellStyle, 6);
        // 完成情况：
        String statusText = ResManager.loadKDString("完成情况：", "FzzMxbV2ExportUtils_3", "taxc-rdesd", new Object[0]);
        createCell(statusText, headRow1, cellStyle, 7);

        // An EDIT status (any case) reads the completion state from the tp table, otherwise from
        // the regular one. The same operationStatus is passed to queryYfData, so both reads use
        // the same mode.
        String zcTable = "EDIT".equalsIgnoreCase(operationStatus)? "rdesd_fzz_zc_tp":"rdesd_fzz_zc";
        QFilter qFilter = new QFilter("org", "=", orgId)
                .and("skssqq", "=", startDate)
                .and("skssqz", "=", endDate)
                .and("sbxm", "=", rdesdSbxmxx.getLong("id"));
        // Matches on organisation, exact period start and end, and project. When no record exists,
        // wcqk stays null and the completed-project branch below is skipped.
        DynamicObject zcDyo = QueryServiceHelper.queryOne(zcTable, "id,wcqk", qFilter.toArray());
        String wcqk = zcDyo == null ? null : zcDyo.getString("wcqk");
        createCell(wcqk, headRow1, cellStyle, 8);


        // 支出类型：费用化、资本化
        String costTypeText = ResManager.loadKDString("支出类型：", "FzzMxbV2ExportUtils_6", "taxc-rdesd", new Object[0]);// 支出类型：
        String costText = ResManager.loadKDString("费用化", "FzzMxbV2ExportUtils_7", "taxc-rdesd", new Object[0]);// 费用化
        String capitalText = ResManager.loadKDString("资本化", "FzzMxbV2ExportUtils_8", "taxc-rdesd", new Object[0]);// 资本化
        createCell(costTypeText, headRow1, cellStyle, 9);
        // 判断金额归集规则选择的是哪一个
        if (Objects.equals("cost", paytype)) {
            createCell(costText, headRow1, cellStyle, 10);
        } else if (Objects.equals("capital", paytype)) {
            createCell(capitalText, headRow1, cellStyle, 10);
        }
        // 金额单位：元
        String unitText = ResManager.loadKDString("金额单位：元", "FzzMxbV2ExportUtils_9", "taxc-rdesd", new Object[0]);// 金额单位：元
        createCell(unitText, headRow1, cellStyle, 12);
        // An empty cell at column 13 gives the end of the row the same bordered style.
        createCell("", headRow1, cellStyle, 13);
        // 第三行
        SXSSFRow headRow2 = sheet.createRow(rowIndex);
        rowIndex++;
        // The heading block covers rows 2 to 4. Voucher information spans rows 2 and 3 of columns
        // 0 to 3, and row 4 holds its four sub-headings: date, type, number and summary.
        CellRangeAddress cra3 = new CellRangeAddress(2, 3, 0, 3);
        sheet.addMergedRegion(cra3);
        // 凭证信息
        String voucherText = ResManager.loadKDString("凭证信息", "FzzMxbV2ExportUtils_10", "taxc-rdesd", new Object[0]);
        createMergeRegionCell(voucherText, headRow2, cellStyle, 0, cra3, sheet);

        // 合并单元格
        // 费用明细（税法规定）
        String feeDetailText = ResManager.loadKDString("费用明细（税法规定）", "FzzMxbV2ExportUtils_11", "taxc-rdesd", new Object[0]);
        // Columns 6 to 13 of row 2 carry the tax-rule expense heading, which rows 3 and 4 split
        // into categories.
        CellRangeAddress cra4 = new CellRangeAddress(2, 2, 6, 13);
        sheet.addMergedRegion(cra4);
        createMergeRegionCell(feeDetailText, headRow2, cellStyle, 6, cra4, sheet);

        // 第四行
        SXSSFRow headRow3 = sheet.createRow(rowIndex);
        rowIndex++;
        // 第五行
        SXSSFRow headRow4 = sheet.createRow(rowIndex);
        rowIndex++;

        // Columns 4 and 5 each run the full height of the heading block, rows 2 to 4, as
        // single-column regions.
        CellRangeAddress cra5 = new CellRangeAddress(2, 4, 4, 4);
        sheet.addMergedRegion(cra5);
        // “会计凭证记载金额”
        String kjpzText = ResManager.loadKDString("会计凭证记载金额", "FzzMxbV2ExportUtils_12", "taxc-rdesd", new Object[0]);
        createMergeRegionCell(kjpzText, headRow2, cellStyle, 4, cra5, sheet);

        CellRangeAddress cra6 = new CellRangeAddress(2, 4, 5, 5);
        sheet.addMergedRegion(cra6);
        // 税法规定的归集金额
        String sfgdText = ResManager.loadKDString("税法规定的归集金额", "FzzMxbV2ExportUtils_13","taxc-rdesd", new Object[0]);// 税法规定的归集金额
        createMergeRegionCell(sfgdText, headRow2, cellStyle, 5, cra6, sheet);

        // 人员人工费用
        CellRangeAddress cra7 = new CellRangeAddress(3, 4, 6, 6);
        sheet.addMergedRegion(cra7);
        String ryrgText = ResManager.loadKDString("人员人工费用", "FzzMxbV2ExportUtils_14", "taxc-rdesd", new Object[0]);// 人员人工费用
        createMergeRegionCell(ryrgText, headRow3, cellStyle, 6, cra7, sheet);

        // 直接投入费用
        CellRangeAddress cra8 = new CellRangeAddress(3, 4, 7, 7);
        sheet.addMergedRegion(cra8);
        String zjtrText = ResManager.loadKDString("直接投入费用", "FzzMxbV2ExportUtils_15", "taxc-rdesd", new Object[0]);// 直接投入费用
        createMergeRegionCell(zjtrText, headRow3, cellStyle, 7, cra8, sheet);

        // 折旧费用
        CellRangeAddress cra9 = new CellRangeAddress(3, 4, 8, 8);
        sheet.addMergedRegion(cra9);
        String zjfyText = ResManager.loadKDString("折旧费用", "FzzMxbV2ExportUtils_16", "taxc-rdesd", new Object[0]);// 折旧费用
        createMergeRegionCell(zjfyText, headRow3, cellStyle, 8, cra9, sheet);

        // 无形资产摊销
        CellRangeAddress cra10 = new CellRangeAddress(3, 4, 9, 9);
        sheet.addMergedRegion(cra10);
        String wxzctxText = ResManager.loadKDString("无形资产摊销", "FzzMxbV2ExportUtils_17", "taxc-rdesd", new Object[0]);// 无形资产摊销
        createMergeRegionCell(wxzctxText, headRow3, cellStyle, 9, cra10, sheet);

        // 新产品设计费等
        CellRangeAddress cra11 = new CellRangeAddress(3, 4, 10, 10);
        sheet.addMergedRegion(cra11);
        String xcpsjText = ResManager.loadKDString("新产品设计费等", "FzzMxbV2ExportUtils_18", "taxc-rdesd", new Object[0]);// 新产品设计费等
        createMergeRegionCell(xcpsjText, headRow3, cellStyle, 10, cra11, sheet);

        // 其他相关费用
        CellRangeAddress cra12 = new CellRangeAddress(3, 4, 11, 11);
        sheet.addMergedRegion(cra12);
        String qtText = ResManager.loadKDString("其他相关费用", "FzzMxbV2ExportUtils_19", "taxc-rdesd", new Object[0]);// 其他相关费用
        createMergeRegionCell(qtText, headRow3, cellStyle, 11, cra12, sheet);

        // 委托研发费用
        CellRangeAddress cra13 = new CellRangeAddress(3, 3, 12, 13);
        sheet.addMergedRegion(cra13);
        String wtyfText = ResManager.loadKDString("委托研发费用", "FzzMxbV2ExportUtils_20", "taxc-rdesd", new Object[0]);// 委托研发费用
        createMergeRegionCell(wtyfText, headRow3, cellStyle, 12, cra13, sheet);


        String dateText = ResManager.loadKDString("日期", "FzzMxbV2ExportUtils_21", "taxc-rdesd", new Object[0]);// 日期
        String typeText = ResManager.loadKDString("种类", "FzzMxbV2ExportUtils_22", "taxc-rdesd", new Object[0]);// 种类
        String numberText = ResManager.loadKDString("号数", "FzzMxbV2ExportUtils_23", "taxc-rdesd", new Object[0]);// 号数
        String remarkText = ResManager.loadKDString("摘要", "FzzMxbV2ExportUtils_24", "taxc-rdesd", new Object[0]);// 摘要
        // 委托境内机构或个人进行研发活动所发生的费用
        String wtjnText = ResManager.loadKDString("委托境内机构或个人进行研发活动所发生的费用", "FzzMxbV2ExportUtils_25", "taxc-rdesd", new Object[0]);
        // 委托境外机构进行研发活动所发生的费用
        String wtjwText = ResManager.loadKDString("委托境外机构进行研发活动所发生的费用", "FzzMxbV2ExportUtils_26", "taxc-rdesd", new Object[0]);
        // 日期
        createCell(dateText, headRow4, cellStyle, 0);
        createCell(typeText, headRow4, cellStyle, 1);
        createCell(numberText, headRow4, cellStyle, 2);
        createCell(remarkText, headRow4, cellStyle, 3);
        createCell(wtjnText, headRow4, cellStyle, 12);
        createCell(wtjwText, headRow4, cellStyle, 13);
        // The periods to query are keyed by start date with the end date as value. The
        // LinkedHashMap keeps the current period first and history periods in the order returned.
        // A history entry with the same start date as the current period replaces its end date but
        // keeps its place.
        Map<Date, Date> map = new LinkedHashMap<>(8);
        map.put(startDate, endDate);
        //已完成的资本化项目，还需查询历史期间的数据并拼装
        if (ResManager.loadKDString("已完成", "FzzMxbV2ExportUtils_34", "taxc-rdesd", new Object[0]).equals(wcqk) && "capital".equalsIgnoreCase(paytype)) {
            List<DynamicObject> filterZcDyos = FzzEditUtils.getHistoryZcDyos(startDate, orgId, rdesdSbxmxx.getLong("id"));
            if (CollectionUtils.isNotEmpty(filterZcDyos)) {
                for (DynamicObject dynamicObject : filterZcDyos) {
                    map.put(dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz"));
                }
            }
        }
        List<Object[]> entityList = new ArrayList<>(524288);
        // Rows from every period are appended in map order into one list, so the data rows and the
        // totals cover all the collected periods together.
        for (Map.Entry<Date, Date> entry : map.entrySet()) {
            Collection<Object[]> objects = FzzQueryUtils.queryYfData(orgId, entry.getKey(), entry.getValue(), rdesdSbxmxx.getLong("id"), paytype, operationStatus, true);
            if (CollectionUtils.isNotEmpty(objects)) {
                entityList.addAll(objects);
            }
        }
        // sheetId numbers the continuation sheets, so the first one gets the suffix (1).
        int sheetId = 1;
        // Running totals for columns 4 to 13, written into the totals row after the loop.
        double value4 = 0;
        double value5 = 0;
        double value6 = 0;
        double value7 = 0;
        double value8 = 0;
        double value9 = 0;
        double value10 = 0;
        double value11 = 0;
        double value12 = 0;
        double value13 = 0;
        // 插入数据
        for (int j = 0; j < entityList.size(); j++) {
            SXSSFRow entityRow;
            // A new sheet starts once rowIndex reaches EXCEL_MAX_ROW_NUM, so each sheet holds at
            // most that many rows, header rows included.
            if (rowIndex > FzzConst.EXCEL_MAX_ROW_NUM - 1) {
                String newSheetName = errorSheetNameMap.getOrDefault(name, name) + "(" + sheetId + ")";
                // Excel limits sheet names to 31 characters. Keeping the last 31 preserves the
                // numeric suffix, so continuation names stay distinct. For example, a 30-character
                // base plus (1) makes 33 characters, and the first 2 are dropped.
                if (newSheetName.length() > 31) {
                    newSheetName = newSheetName.substring(newSheetName.length() - 31);
                }
                sheet = workbook.createSheet(newSheetName);
                rowIndex = 0;
                sheetId++;
                entityRow = sheet.createRow(rowIndex);
            } else {
                entityRow = sheet.createRow(rowIndex);
            }
            // 将每一行的数据补上
            Object[] objects = entityList.get(j);
            // Columns 0 to 3 are written as text through String.valueOf, so a null entry appears
            // as the word null.
            createCell(String.valueOf(objects[0]), entityRow, cellStyle, 0);
            createCell(String.valueOf(objects[1]), entityRow, cellStyle, 1);
            createCell(String.valueOf(objects[2]), entityRow, cellStyle, 2);
            createCell(String.valueOf(objects[3]), entityRow, cellStyle, 3);

            // Columns 4 to 13 must hold numbers in text form. A null becomes the string null and,
            // like any non-numeric value, makes parseDouble throw NumberFormatException, which
            // ends the build. Each parsed value is written as a numeric cell and added to its
            // column total.
            double column4Value = Double.parseDouble(String.valueOf(objects[4]));
            value4 = value4 + column4Value;
            createDoubleCell(column4Value, entityRow, cellStyle, 4);

            double column5Value = Double.parseDouble(String.valueOf(objects[5]));
            value5 = value5 + column5Value;
            createDoubleCell(column5Value, entityRow, cellStyle, 5);

            double column6Value = Double.parseDouble(String.valueOf(objects[6]));
            value6 = value6 + column6Value;
            createDoubleCell(column6Value, entityRow, cellStyle, 6);

            double column7Value = Double.parseDouble(String.valueOf(objects[7]));
            value7 = value7 + column7Value;
            createDoubleCell(column7Value, entityRow, cellStyle, 7);

            double column8Value = Double.parseDouble(String.valueOf(objects[8]));
            value8 = value8 + column8Value;
            createDoubleCell(column8Value, entityRow, cellStyle, 8);

            double column9Value = Double.parseDouble(String.valueOf(objects[9]));
            value9 = value9 + column9Value;
            createDoubleCell(column9Value, entityRow, cellStyle, 9);

            double column10Value = Double.parseDouble(String.valueOf(objects[10]));
            value10 = value10 + column10Value;
            createDoubleCell(column10Value, entityRow, cellStyle, 10);

            double column11Value = Double.parseDouble(String.valueOf(objects[11]));
            value11 = value11 + column11Value;
            createDoubleCell(column11Value, entityRow, cellStyle, 11);

            double column12Value = Double.parseDouble(String.valueOf(objects[12]));
            value12 = value12 + column12Value;
            createDoubleCell(column12Value, entityRow, cellStyle, 12);

            double column13Value = Double.parseDouble(String.valueOf(objects[13]));
            value13 = value13 + column13Value;
            createDoubleCell(column13Value, entityRow, cellStyle, 13);
            rowIndex++;
        }
        SXSSFRow row6;
        // The totals row goes through the same limit check, so it opens a continuation sheet of
        // its own when the data filled the last one.
        if (rowIndex > FzzConst.EXCEL_MAX_ROW_NUM - 1) {
            String newSheetName = errorSheetNameMap.getOrDefault(name, name) + "(" + sheetId + ")";
            if (newSheetName.length() > 31) {
                newSheetName = newSheetName.substring(newSheetName.length() - 31);
            }
            sheet = workbook.createSheet(newSheetName);
            rowIndex = 0;
            sheetId++;
            row6 = sheet.createRow(rowIndex);
        } else {
            row6 = sheet.createRow(rowIndex);
        }
        // The merge uses the current rowIndex, which is 0 when a new sheet was just opened.
        CellRangeAddress cra15 = new CellRangeAddress(rowIndex, rowIndex, 0, 3);
        sheet.addMergedRegion(cra15);
        String hjjeText = ResManager.loadKDString("合计金额", "FzzMxbV2ExportUtils_27", "taxc-rdesd", new Object[0]);
        createMergeRegionCell(hjjeText, row6, cellStyle, 0, cra15, sheet);
        // Each total is the plain double sum of its column. For example, two rows holding 100.5
        // and 200 in column 4 give value4 = 300.5 here.
        createDoubleCell(value4, row6, cellStyle, 4);
        createDoubleCell(value5, row6, cellStyle, 5);
        createDoubleCell(value6, row6, cellStyle, 6);
        createDoubleCell(value7, row6, cellStyle, 7);
        createDoubleCell(value8, row6, cellStyle, 8);
        createDoubleCell(value9, row6, cellStyle, 9);
        createDoubleCell(value10, row6, cellStyle, 10);
        createDoubleCell(value11, row6, cellStyle, 11);
        createDoubleCell(value12, row6, cellStyle, 12);
        createDoubleCell(value13, row6, cellStyle, 13);

        rowIndex++;
        SXSSFRow row7;
        // This last limit check does not advance sheetId, because no later sheet is created.
        if (rowIndex > FzzConst.EXCEL_MAX_ROW_NUM - 1) {
            String newSheetName = errorSheetNameMap.getOrDefault(name, name) + "(" + sheetId + ")";
            if (newSheetName.length() > 31) {
                newSheetName = newSheetName.substring(newSheetName.length() - 31);
            }
            sheet = workbook.createSheet(newSheetName);
            rowIndex = 0;
            row7 = sheet.createRow(rowIndex);
        } else {
            row7 = sheet.createRow(rowIndex);
        }
        CellRangeAddress cra16 = new CellRangeAddress(rowIndex, rowIndex, 0, 1);
        sheet.addMergedRegion(cra16);
        String kjzgText = ResManager.loadKDString("会计主管：", "FzzMxbV2ExportUtils_28", "taxc-rdesd", new Object[0]);
        // The signature labels get no style, so they have no borders. The recorder label at column
        // 10 is set on a bare cell.
        createCell(kjzgText, row7, null, 0);
        SXSSFCell cell101 = row7.createCell(10);
        String operatePersionText = ResManager.loadKDString("录入人：", "FzzMxbV2ExportUtils_29", "taxc-rdesd", new Object[0]);
        cell101.setCellValue(operatePersionText);
        return workbook;
    }


    /**
     * 获取默认的单元格样式
     *
     * @param workbook
     * @return
     */
    public static CellStyle getStyle(SXSSFWorkbook workbook) {
        // getStyle is called once per workbook, and every styled cell shares the single style it
        // returns, so a change to it affects all of them. The font is 11 point with a localized
        // font name.
        Font font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);
        font.setFontName(ResManager.loadKDString("等线", "FzzMxbV2ExportUtils_30", "taxc-rdesd", new Object[0]));
        CellStyle style = workbook.createCellStyle();
        style.setBorderBottom(BorderStyle.THIN); //下边框
        style.setBorderLeft(BorderStyle.THIN);//左边框
        style.setBorderRight(BorderStyle.THIN);//右边框
        style.setBorderTop(BorderStyle.THIN);//上边框
        style.setFont(font);
        //设置水平对齐
        style.setAlignment(HorizontalAlignment.CENTER);
        //设置垂直对齐
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }


    /**
     * 上传excel下载文件
     *
     * @param name     下载文件的名称
     * @param workbook excel对象
     * @return
     */
    public static String upload(String name, SXSSFWorkbook workbook) {
        // The file is stored under the fixed folder /fzzmxtz/, with .xlsx added to the given name.
        String fileName = name + ".xlsx";
        String pathName = "/fzzmxtz/" + fileName;
        try {
            // The workbook is serialized fully into memory before upload, so the byte array holds
            // the whole file at once.
            OutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            InputStream inputStream = parse(outputStream);//存下载的文件
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // Returns the value given back by the attachment file service's upload call.
            return fs.upload(new FileItem(fileName, pathName, inputStream));
        } catch (Exception e) {
            // Any failure in writing or uploading is logged with its stack trace and turned into
            // an empty string instead of an exception, so callers must test the result for that.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("upload cause exception:" + exceptionStackTraceMessage);
            return "";
        } finally {
            // dispose runs on both the success and failure paths and deletes the temporary files
            // SXSSF keeps for rows flushed to disk.
            workbook.dispose();
        }
    }

    /**
     * 将输出流中的数据转换为输入流
     *
     * @param out
     * @return
     * @throws Exception
     */
    public static ByteArrayInputStream parse(OutputStream out) throws Exception {
        // The cast requires a ByteArrayOutputStream, which is what upload passes; any other stream
        // type raises ClassCastException. toByteArray copies the buffer, so the input stream reads
        // a snapshot.
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
        return swapStream;
    }

    /**
     * 创建文本类型单元格并更改样式
     *
     * @param value     文本内容
     * @param row       单元格所在行
     * @param cellStyle 单元格样式
     * @param index     列索引
     * @return
     */
    public static SXSSFCell createCell(String value, SXSSFRow row, CellStyle cellStyle, int index) {
        // A null cellStyle leaves the cell with default formatting. The signature row in
        // buildExcel relies on this.
        SXSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        return cell;
    }

    /**
     * Takes a boxed Double that is unboxed into setCellValue(double). buildExcel always passes
     * primitive doubles, which are autoboxed here.
     */
    public static SXSSFCell createDoubleCell(Double value, SXSSFRow row, CellStyle cellStyle, int index) {
        SXSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        return cell;
    }

    /**
     * 一次性合并单元格，并且看更改样式
     *
     * @param value     文本内容
     * @param row       单元格所在行
     * @param cellStyle 单元格样式
     * @param index     列索引
     * @param cra       行号和列号信息
     * @param sheet     表信息
     * @return
     */
    public static SXSSFCell createMergeRegionCell(String value, SXSSFRow row, CellStyle cellStyle, int index, CellRangeAddress cra, Sheet sheet) {
        // Only the cell at index receives the value and style, so index should be the region's
        // first column. The RegionUtil calls then draw thin borders around the whole region,
        // because the style's borders apply only to that one cell.
        SXSSFCell cell = row.createCell(index);
        cell.setCellValue(value);

        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        //合并单元格加边框
        RegionUtil.setBorderTop(BorderStyle.THIN, cra, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cra, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cra, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cra, sheet);
        return cell;
    }

    /**
     * 获取下载文件名称
     *
     * @param orgId   纳税主体ID
     * @param sbxmmc  申报项目名称
     * @param endDate 研发支出辅助账截止时间
     * @return
     */
    public static String getFileName(Long orgId, String sbxmmc, Date startdate, Date endDate) {
        // The organisation's taxpayer name is read from its tax organisation record and becomes
        // the first part of the file name.
        DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
        String orgname = TaxOrgUtil.getTaxpayer(taxorg);
        //判断是第三季度预缴 还是 年度汇算清缴
        String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : DSYJ;
        // The year is the first dash-separated part of the start date formatted as yyyy-MM-dd.
        String year = DateUtils.format(startdate, "yyyy-MM-dd").split("-")[0];
        String versionName = "";
        if (Objects.equals(DSYJ, version)) {
            versionName = ResManager.loadKDString("第三季度预缴",  "FzzMxbV2ExportUtils_31", "taxc-rdesd", new Object[0]);
        } else {
            versionName = ResManager.loadKDString("年度汇算清缴", "FzzMxbV2ExportUtils_32", "taxc-rdesd", new Object[0]);
        }
        String typeName = ResManager.loadKDString("明细表", "FzzMxbV2ExportUtils_33", "taxc-rdesd", new Object[0]);
        // The parts are joined with underscores: taxpayer, project name, year, period label and
        // table label. upload adds the extension.
        return orgname + "_" + sbxmmc + "_" + year + "_" + versionName + "_" + typeName;
    }
}
