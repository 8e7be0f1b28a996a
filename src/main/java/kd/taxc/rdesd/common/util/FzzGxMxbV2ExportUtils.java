/*
 * Builds a research-and-development expense ledger workbook for one declared project, tax
 * organisation and period, stores it in the temporary file cache, and returns its URL and file
 * name. downloadExcelFile loads the project record, resolves a sheet-safe project name through
 * FzzExportUtils.checkSheetName, then names the file with getFileName, builds the workbook with
 * buildExcel and stores it with upload. buildExcel writes a five-row header, one row per record
 * from FzzQueryUtils.queryGxData, a totals row and a signature row, and opens continuation sheets
 * whenever the current sheet reaches FzzConst.EXCEL_MAX_ROW_NUM rows. Every cell shares the single
 * style from getStyle, and merged regions get their borders from createMergeRegionCell. upload
 * disposes of the streaming workbook whether or not the save succeeds.
 */
package kd.taxc.rdesd.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;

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
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class FzzGxMxbV2ExportUtils {

    private static final Log logger = LogFactory.getLog(FzzGxMxbV2ExportUtils.class);

    /**
     * Version key that getFileName uses for every period whose end date does not fall on the last
     * day of the year.
     */
    private static final String DSYJ = "dsyj";

    /**
     * Returns a map with "url" (an empty string when upload failed) and "fileName", which is the
     * built name plus ".xlsx", the same name used to store the file.
     */
    public static Map<String,String> downloadExcelFile(Long orgId, Long sbxmId, Date startDate, Date endDate,String operationStatus) {
        long time = System.currentTimeMillis();
        //项目名称
        QFilter sbxmFilter = new QFilter("id", "=", sbxmId);
        DynamicObject rdesdSbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,name,number", sbxmFilter.toArray());
        String sbxmmc = rdesdSbxmxx.getString("name");
        List<String> names = Collections.singletonList(rdesdSbxmxx.getString("name"));
        // The map may hold a replacement for the project name; getOrDefault keeps the name
        // unchanged when it holds none, and the same map goes to buildExcel so the first sheet is
        // named consistently with the file.
        Map<String, String> errorSheetNameMap = FzzExportUtils.checkSheetName(names);
        sbxmmc = errorSheetNameMap.getOrDefault(sbxmmc,sbxmmc);
        //文件名字
        String fileName = getFileName(orgId,sbxmmc, startDate, endDate);
        //创建工作簿
        SXSSFWorkbook workbook = buildExcel(orgId, rdesdSbxmxx, startDate, endDate,errorSheetNameMap,operationStatus);
        String upload = upload(fileName, workbook);
        long endTime = System.currentTimeMillis();
        logger.info("导出插件执行耗时：{}", (endTime - time));

        Map<String, String> map = new HashMap<>(8);
        map.put("url", upload);
        map.put("fileName", fileName + ".xlsx");
        return map;
    }

    /**
     * Lays out 14 columns, 0 to 13: columns 0 to 3 hold voucher text, 4 holds the subtotal and 5
     * to 13 hold the expense categories. rowIndex always points at the next free row on the
     * current sheet; after the header it is 5.
     */
    public static SXSSFWorkbook buildExcel(Long orgId, DynamicObject rdesdSbxmxx, Date startDate, Date endDate,Map<String, String> errorSheetNameMap,String operationStatus) {
        int rowIndex = 0;
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        //项目名称
        String name = rdesdSbxmxx.getString("name");
        String xmbh = rdesdSbxmxx.getString("number");
        // Only an operationStatus equal to EDIT in any letter case reads the tp table; any other
        // value, null included, reads rdesd_fzz_gx_zc.
        String zcTable = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_zc_tp" : "rdesd_fzz_gx_zc";
        //获取完成情况
        QFilter qFilter = new QFilter("taxorg", "=", orgId)
                .and("skssqq", "=", startDate)
                .and("skssqz", "=", endDate)
                .and("sbxm", "=", rdesdSbxmxx.getLong("id"));
        DynamicObject zcDyo = QueryServiceHelper.queryOne(zcTable, "id,wcqk", qFilter.toArray());
        // When no completion record matches, wcqk stays null, and POI leaves the completion cell
        // at column 7 blank.
        String wcqk = zcDyo == null ? null : zcDyo.getString("wcqk");
        SXSSFSheet sheet = workbook.createSheet(errorSheetNameMap.getOrDefault(name,name));
        CellStyle cellStyle = getStyle(workbook);
        //第一行
        CellRangeAddress titleAddress = new CellRangeAddress(0, 0, 0, 13);
        sheet.addMergedRegion(titleAddress);
        SXSSFRow row = sheet.createRow(0);rowIndex++;
        String yfzcText = ResManager.loadKDString("高新研发支出辅助账", "FzzGxMxbV2ExportUtils_0", "taxc-rdesd", new Object[0]);
        createMergeRegionCell(yfzcText, row, cellStyle, 0, titleAddress, sheet);
        //第二行
        SXSSFRow headRowTwo = sheet.createRow(1);rowIndex++;
        String projectNumberText = ResManager.loadKDString("项目编号：", "FzzGxMxbV2ExportUtils_1", "taxc-rdesd", new Object[0]);
        createCell(projectNumberText, headRowTwo, cellStyle, 0);
        CellRangeAddress cra2 = new CellRangeAddress(1, 1, 1, 3);
        sheet.addMergedRegion(cra2);
        createMergeRegionCell(xmbh, headRowTwo, cellStyle, 1, cra2, sheet);
        String projectNameText = ResManager.loadKDString("项目名称：", "FzzGxMxbV2ExportUtils_2", "taxc-rdesd", new Object[0]);
        createCell(projectNameText, headRowTwo, cellStyle, 4);
        createCell(rdesdSbxmxx.getString("name"), headRowTwo, cellStyle, 5);
        createCell(ResManager.loadKDString("完成情况：", "FzzGxMxbV2ExportUtils_3", "taxc-rdesd", new Object[0]), headRowTwo, cellStyle, 6);
        createCell(wcqk, headRowTwo, cellStyle, 7);
        //占位
        CellRangeAddress cra3 = new CellRangeAddress(1, 1, 8, 12);
        sheet.addMergedRegion(cra3);
        String statusValue1 = ResManager.loadKDString("金额单位：元", "FzzGxMxbV2ExportUtils_6", "taxc-rdesd", new Object[0]);
        createCell(statusValue1, headRowTwo, cellStyle, 13);
        //标题
        SXSSFRow headRow2 = sheet.createRow(2);rowIndex++;
        SXSSFRow headRow3 = sheet.createRow(3);rowIndex++;
        SXSSFRow headRow4 = sheet.createRow(4);rowIndex++;
        // The voucher heading covers rows 2 and 3 over columns 0 to 3, leaving row 4 free for the
        // date, type, number and summary headings written below.
        CellRangeAddress cra4 = new CellRangeAddress(2, 3, 0, 3);
        sheet.addMergedRegion(cra4);
        createMergeRegionCell(ResManager.loadKDString("凭证信息", "FzzGxMxbV2ExportUtils_7", "taxc-rdesd", new Object[0]), headRow2, cellStyle, 0, cra4, sheet);
        CellRangeAddress cra5 = new CellRangeAddress(2, 4, 4, 4);
        sheet.addMergedRegion(cra5);
        createMergeRegionCell(ResManager.loadKDString("研发开发费用（内、外部）小计", "FzzGxMxbV2ExportUtils_8", "taxc-rdesd", new Object[0]), headRow2, cellStyle, 4, cra5, sheet);
        CellRangeAddress cra6 = new CellRangeAddress(2, 2, 5, 13);
        sheet.addMergedRegion(cra6);
        createMergeRegionCell(ResManager.loadKDString("费用明细（税法规定）", "FzzGxMxbV2ExportUtils_9", "taxc-rdesd", new Object[0]), headRow2, cellStyle, 5, cra6, sheet);

        createCell(ResManager.loadKDString("日期", "FzzGxMxbV2ExportUtils_10", "taxc-rdesd", new Object[0]), headRow4, cellStyle, 0);
        createCell(ResManager.loadKDString("种类", "FzzGxMxbV2ExportUtils_11", "taxc-rdesd", new Object[0]), headRow4, cellStyle, 1);
        createCell(ResManager.loadKDString("号数", "FzzGxMxbV2ExportUtils_12", "taxc-rdesd", new Object[0]), headRow4, cellStyle, 2);
        createCell(ResManager.loadKDString("摘要", "FzzGxMxbV2ExportUtils_13", "taxc-rdesd", new Object[0]), headRow4, cellStyle, 3);
        CellRangeAddress cra8 = new CellRangeAddress(3, 4, 5, 5);
        sheet.addMergedRegion(cra8);
        createMergeRegionCell(ResManager.loadKDString("人员人工费用", "FzzGxMxbV2ExportUtils_14", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 5, cra8, sheet);
        CellRangeAddress cra9 = new CellRangeAddress(3, 4, 6, 6);
        sheet.addMergedRegion(cra9);
        createMergeRegionCell(ResManager.loadKDString("直接投入费用", "FzzGxMxbV2ExportUtils_15", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 6, cra9, sheet);
        CellRangeAddress cra10 = new CellRangeAddress(3, 4, 7, 7);
        sheet.addMergedRegion(cra10);
        createMergeRegionCell(ResManager.loadKDString("折旧费用与长期待摊费用", "FzzGxMxbV2ExportUtils_16", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 7, cra10, sheet);
        CellRangeAddress cra11 = new CellRangeAddress(3, 4, 8, 8);
        sheet.addMergedRegion(cra11);
        createMergeRegionCell(ResManager.loadKDString("无形资产摊销费用", "FzzGxMxbV2ExportUtils_17", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 8, cra11, sheet);
        CellRangeAddress cra12 = new CellRangeAddress(3, 4, 9, 9);
        sheet.addMergedRegion(cra12);
        createMergeRegionCell(ResManager.loadKDString("设计费用", "FzzGxMxbV2ExportUtils_18", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 9, cra12, sheet);
        CellRangeAddress cra13 = new CellRangeAddress(3, 4, 10, 10);
        sheet.addMergedRegion(cra13);
        createMergeRegionCell(ResManager.loadKDString("装备调试费用与实验费用", "FzzGxMxbV2ExportUtils_19", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 10, cra13, sheet);
        CellRangeAddress cra14 = new CellRangeAddress(3, 4, 11, 11);
        sheet.addMergedRegion(cra14);
        createMergeRegionCell(ResManager.loadKDString("其他费用", "FzzGxMxbV2ExportUtils_20", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 11, cra14, sheet);

        // This heading spans only row 3 over columns 12 and 13, so row 4 can carry the domestic
        // and overseas split beneath it.
        CellRangeAddress cra15 = new CellRangeAddress(3, 3, 12, 13);
        sheet.addMergedRegion(cra15);
        createMergeRegionCell(ResManager.loadKDString("委托外部研究开发费用", "FzzGxMxbV2ExportUtils_21", "taxc-rdesd", new Object[0]), headRow3, cellStyle, 12, cra15, sheet);
        createCell(ResManager.loadKDString("委托境内外部研究开发费用", "FzzGxMxbV2ExportUtils_22", "taxc-rdesd", new Object[0]), headRow4, cellStyle, 12);
        createCell(ResManager.loadKDString("委托境外外部研究开发费用", "FzzGxMxbV2ExportUtils_23", "taxc-rdesd", new Object[0]), headRow4, cellStyle, 13);
        // Each Object[] must have at least 14 elements: 0 to 3 are written as text through
        // String.valueOf, so a null shows as "null", while 4 to 13 are parsed as numbers, so a
        // null or non-numeric amount throws NumberFormatException and aborts the export.
        List<Object[]> entityList = FzzQueryUtils.queryGxData(orgId, startDate, endDate, rdesdSbxmxx.getLong("id") ,operationStatus,true);
        // sheetId numbers continuation sheets from 1; value4 to value13 accumulate column totals
        // for the totals row and carry on across sheets.
        int sheetId = 1;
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
        //动态写入明细记录
        for (int j = 0; j < entityList.size(); j++) {
            SXSSFRow entityRow;
            // The check is true once rows 0 to MAX-1 of the current sheet are used. The new sheet
            // gets the base name plus "(n)", and if that exceeds Excel's 31-character sheet name
            // limit only the last 31 characters are kept; for example a 30-character name plus
            // "(1)" is 33 characters, so the first 2 are dropped. Continuation sheets have no
            // header and start writing at row 0.
            if (rowIndex > FzzConst.EXCEL_MAX_ROW_NUM -1) {
                String newSheetName = errorSheetNameMap.getOrDefault(name,name) + "(" + sheetId + ")";
                if (newSheetName.length() > 31) {
                    newSheetName = newSheetName.substring(newSheetName.length() - 31);
                }
                sheet = workbook.createSheet(newSheetName);
                rowIndex =0;
                sheetId++;
                entityRow = sheet.createRow(rowIndex);

            } else {
                entityRow = sheet.createRow(rowIndex);
            }

            Object[] objects = entityList.get(j);
            createCell(String.valueOf(objects[0]), entityRow, cellStyle, 0);
            createCell(String.valueOf(objects[1]), entityRow, cellStyle, 1);
            createCell(String.valueOf(objects[2]), entityRow, cellStyle, 2);
            createCell(String.valueOf(objects[3]), entityRow, cellStyle, 3);

            // Going through String.valueOf accepts any numeric type the query returns; for example
            // a decimal 12.50 becomes 12.5. Totals are summed in double, so long columns may carry
            // small rounding differences.
            double column4Value = Double.parseDouble(String.valueOf(objects[4]));
            value4 += column4Value;
            createDoubleCell(column4Value, entityRow, cellStyle, 4);

            double column5Value = Double.parseDouble(String.valueOf(objects[5]));
            value5 += column5Value;
            createDoubleCell(column5Value, entityRow, cellStyle, 5);

            double column6Value = Double.parseDouble(String.valueOf(objects[6]));
            value6 += column6Value;
            createDoubleCell(column6Value, entityRow, cellStyle, 6);

            double column7Value = Double.parseDouble(String.valueOf(objects[7]));
            value7 += column7Value;
            createDoubleCell(column7Value, entityRow, cellStyle, 7);

            double column8Value = Double.parseDouble(String.valueOf(objects[8]));
            value8 += column8Value;
            createDoubleCell(column8Value, entityRow, cellStyle, 8);

            double column9Value = Double.parseDouble(String.valueOf(objects[9]));
            value9 += column9Value;
            createDoubleCell(column9Value, entityRow, cellStyle, 9);

            double column10Value = Double.parseDouble(String.valueOf(objects[10]));
            value10 += column10Value;
            createDoubleCell(column10Value, entityRow, cellStyle, 10);

            double column11Value = Double.parseDouble(String.valueOf(objects[11]));
            value11 += column11Value;
            createDoubleCell(column11Value, entityRow, cellStyle, 11);

            double column12Value = Double.parseDouble(String.valueOf(objects[12]));
            value12 += column12Value;
            createDoubleCell(column12Value, entityRow, cellStyle, 12);

            double column13Value = Double.parseDouble(String.valueOf(objects[13]));
            value13 += column13Value;
            createDoubleCell(column13Value, entityRow, cellStyle, 13);
            rowIndex++;
        }


        // Same overflow check as in the loop, so the totals row may be the first row of a new
        // sheet. With no records it lands at row 5 with every total 0.
        SXSSFRow row6;
        if (rowIndex > FzzConst.EXCEL_MAX_ROW_NUM -1) {
            String newSheetName = errorSheetNameMap.getOrDefault(name,name) + "(" + sheetId + ")";
            if (newSheetName.length() > 31) {
                newSheetName = newSheetName.substring(newSheetName.length() - 31);
            }
            sheet = workbook.createSheet(newSheetName);
            rowIndex =0;
            sheetId++;
            row6 = sheet.createRow(rowIndex);
        } else {
            row6 = sheet.createRow(rowIndex);
        }
        // The range is built from rowIndex after any reset, so on a fresh sheet the merge covers
        // row 0.
        CellRangeAddress cra16 = new CellRangeAddress(rowIndex, rowIndex, 0, 3);
        sheet.addMergedRegion(cra16);
        createMergeRegionCell(ResManager.loadKDString("合计金额", "FzzGxMxbV2ExportUtils_24", "taxc-rdesd", new Object[0]), row6, cellStyle, 0, cra16, sheet);

        //带出合计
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

        // sheetId is not incremented here because no sheet is created after the signature row.
        SXSSFRow row7;
        if (rowIndex > FzzConst.EXCEL_MAX_ROW_NUM -1) {
            String newSheetName = errorSheetNameMap.getOrDefault(name,name) + "(" + sheetId + ")";
            if (newSheetName.length() > 31) {
                newSheetName = newSheetName.substring(newSheetName.length() - 31);
            }
            sheet = workbook.createSheet(newSheetName);
            rowIndex =0;
            row7 = sheet.createRow(rowIndex);
        } else {
            row7 = sheet.createRow(rowIndex);
        }
        createCell(ResManager.loadKDString("会计主管：", "FzzGxMxbV2ExportUtils_25", "taxc-rdesd", new Object[0]), row7, cellStyle, 0);
        CellRangeAddress cra17 = new CellRangeAddress(rowIndex, rowIndex, 1, 9);
        sheet.addMergedRegion(cra17);
        // The merged empty cells are blanks for the accounting supervisor and data entry
        // signatures; createMergeRegionCell draws their borders.
        createMergeRegionCell("", row7, cellStyle, 1, cra17, sheet);
        createCell(ResManager.loadKDString("录入人：", "FzzGxMxbV2ExportUtils_26", "taxc-rdesd", new Object[0]), row7, cellStyle, 10);
        CellRangeAddress cra18 = new CellRangeAddress(rowIndex, rowIndex, 11, 13);
        sheet.addMergedRegion(cra18);
        createMergeRegionCell("", row7, cellStyle, 11, cra18, sheet);


        return workbook;
    }

    /**
     * Each call creates a new font and cell style in the workbook; buildExcel calls it once and
     * reuses the result for every cell, amounts included.
     */
    public static CellStyle getStyle(SXSSFWorkbook workbook) {
        Font font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);/* 字号 */
        font.setFontName(ResManager.loadKDString("等线", "FzzGxMxbV2ExportUtils_27", "taxc-rdesd", new Object[0]));
        CellStyle style = workbook.createCellStyle();
        //下边框
        style.setBorderBottom(BorderStyle.THIN);
        //左边框
        style.setBorderLeft(BorderStyle.THIN);
        //右边框
        style.setBorderRight(BorderStyle.THIN);
        //上边框
        style.setBorderTop(BorderStyle.THIN);
        style.setFont(font);
        // 设置单元格居中
        style.setAlignment(HorizontalAlignment.CENTER);
        // 设置垂直居中
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * Serialises the whole workbook into memory, hands a copy of the bytes to the temporary file
     * cache under name plus ".xlsx", and returns the URL it gives back. Any failure is logged with
     * its stack trace and yields an empty string instead of an exception.
     */
    public static String upload(String name, SXSSFWorkbook workbook) {
        String fileName = name + ".xlsx";
        try {
            OutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            InputStream inputStream = parse(outputStream);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 5000);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("upload cause exception:" + exceptionStackTraceMessage);
            return "";
        } finally {
            // dispose removes the temporary files SXSSF keeps on disk; it runs on both success and
            // failure, so the workbook cannot be written again after this call.
            workbook.dispose();
        }
    }

    /**
     * Works only when out is a ByteArrayOutputStream; any other stream type throws
     * ClassCastException. The returned stream reads a copy of the bytes written so far.
     */
    public static ByteArrayInputStream parse(OutputStream out) throws Exception {
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
        return swapStream;
    }


    /**
     * A null cellStyle leaves the cell with the workbook's default style; a null value leaves the
     * cell blank.
     */
    public static SXSSFCell createCell(String value, SXSSFRow row, CellStyle cellStyle, int index) {
        SXSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        return cell;
    }

    /**
     * Takes non-streaming XSSF types, so it cannot be given the SXSSFRow rows built in this class.
     * The Long is unboxed before it is stored as a number, so a null value throws
     * NullPointerException.
     */
    public static XSSFCell createLongCell(Long value, XSSFRow row, XSSFCellStyle cellStyle, int index) {
        XSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        return cell;
    }



    /**
     * The Double is unboxed before it is stored, so a null value throws NullPointerException;
     * buildExcel always passes values parsed from the record or summed totals.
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
     * The value goes into the top-left cell at index, and the caller must already have added cra
     * to the sheet. The style's borders cover only that one cell, so RegionUtil draws thin borders
     * along the whole region's outer edges; without it merged headers would lose their right and
     * bottom lines.
     */
    public static SXSSFCell createMergeRegionCell(String value, SXSSFRow row, CellStyle cellStyle, int index
            , CellRangeAddress cra, Sheet sheet) {
        SXSSFCell cell = row.createCell(index);
        cell.setCellValue(value);
        if (cellStyle != null) {
            cell.setCellStyle(cellStyle);
        }
        RegionUtil.setBorderTop(BorderStyle.THIN, cra, sheet);//上边框
        RegionUtil.setBorderBottom(BorderStyle.THIN, cra, sheet);//下边框
        RegionUtil.setBorderLeft(BorderStyle.THIN, cra, sheet);//左边框
        RegionUtil.setBorderRight(BorderStyle.THIN, cra, sheet);//右边框
        return cell;
    }

    /**
     * Builds taxpayer_project_year_version_type. The year is the first part of the formatted start
     * date, and the version is the annual settlement label only when the formatted end date ends
     * in 12-31. Any other end date, such as one closing a third quarter, gets the third-quarter
     * prepayment label.
     */
    public static String getFileName(Long orgId ,String sbxmmc, Date startdate, Date endDate) {
        //组装新文件名称
        DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
        String orgname = TaxOrgUtil.getTaxpayer(taxorg);
        String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : DSYJ;
        String year = DateUtils.format(startdate, "yyyy-MM-dd").split("-")[0];

        String versionName = "";
        if (Objects.equals(DSYJ, version)) {
            versionName = ResManager.loadKDString("第三季度预缴", "FzzGxMxbV2ExportUtils_28", "taxc-rdesd", new Object[0]);
        } else {
            versionName = ResManager.loadKDString("年度汇算清缴", "FzzGxMxbV2ExportUtils_29", "taxc-rdesd", new Object[0]);
        }
        String typeName = ResManager.loadKDString("高新认定明细表", "FzzGxMxbV2ExportUtils_30", "taxc-rdesd", new Object[0]);
        //新文件名称
        return orgname + "_" + sbxmmc + "_" + year + "_" + versionName + "_" + typeName;
    }
}
