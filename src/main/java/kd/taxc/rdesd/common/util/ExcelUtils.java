/*
 * Renders tax report templates, stored as spreadsheet JSON in the bdtaxr_template_main entity,
 * into .xlsx files under BASE_PATH with Apache POI, and reads POI cells back as text. Template
 * downloads are cached by template id plus update time, so a file is built once per template
 * revision. Result downloads get a fresh UUID name and are filled from valMap. Both paths load the
 * template JSON, field map, formulas and dynamic row list, then call the shared buildExcel. That
 * method creates a sheet for each visible sheet in index order, fills rows through buildExport or
 * createSheetRow, and then adds merged regions. The stream getters reopen the file by name and
 * return null when it cannot be opened.
 */
package kd.taxc.rdesd.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 处理excel Poi 实现
 */
public class ExcelUtils {

    /**
     * 动态行#前缀
     */
    public static final String DYN_ROW_NO_PRE = "dynRow#";
    public static final String TAXTYPE_KEY = "taxttype";
    public static final String TEMPLATE_ROW_NO_KEY = "templateRow";

    /**
     * Build type that puts buildExcel in result mode, where rows are filled from valMap and
     * dynamic rows are expanded; any other value writes the template layout row for row.
     */
    public static final String BUILD_RESULT = "RESULT";
    /**
     * Entity whose record supplies the template JSON in content_tag and the updatetime used in
     * cache names.
     */
    public static final String ENTITY_TEMPLATE = "bdtaxr_template_main";
    private static Log LOGGER = LogFactory.getLog(ExcelUtils.class);
    /**
     * excel模板缓存路径
     */
    private static final String BASE_PATH = System.getProperty("user.home") + File.separator + "template" + File.separator;

    /**
     * Builds or reuses the cached template file, then opens it; returns null when the file cannot
     * be opened, and the caller must close the stream.
     */
    public static InputStream getbuildExcel(String buildType, Long templateId) {
        String templateHtml = buildExcel(buildType, templateId);
        InputStream in = null;
        // getName drops any directory part of the returned name, so the file is always resolved
        // directly under BASE_PATH.
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }

    /**
     * Works like getbuildExcel but for a freshly generated result file; the record's id string
     * must parse as a long.
     */
    public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> valMap) {
        String templateHtml = downResultExcel(Long.parseLong(template.getString("id")), valMap);
        InputStream in = null;
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }

    /**
     * Each call writes a new UUID-named file, so results are never reused; when the template
     * record is missing, no file is written but the name is still returned, and opening it then
     * fails.
     */
    public static String downResultExcel(Long templateId, Map<String, String> valMap) {
        // 生成报表不使用缓存
        String fileName;
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, ENTITY_TEMPLATE);
        fileName = UUID.randomUUID().toString() + ".xlsx";
        if (templateObject != null) {
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
            file.getParentFile().mkdirs();
            Map<String, FormulaVo> formulaVoMap = RdesdTemplateUtils.getFormulaById(templateId);
            Map<String, EntityField> fieldMap = RdesdTemplateUtils.queryTemplateEntityFieldMap(templateId, ENTITY_TEMPLATE);
            // 拼装sheet格式
            String jsonString = templateObject.getString("content_tag");
            // 获取所有动态行
            List<String> dynRowList = RdesdTemplateUtils.getDynRowNoList(templateId);
            // valMap keys take the form entityId_ewblxh_fieldKey, the same keys createSheetRow
            // builds when reading values.
            buildExcel(BUILD_RESULT, jsonString, fieldMap, file, formulaVoMap, valMap, dynRowList);
        }
        return fileName;
    }

    public static String buildExcel(String buildType, Long templateId) {
        // 模板excel生成，需要使用缓存，每次生成时判断缓存是否生成，结果excel生成可不需要缓存
        String fileName;
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, ENTITY_TEMPLATE);
        fileName = templateId.toString();
        if (templateObject != null) {
            Date updateTime = (Date) templateObject.get("updatetime");
            if (updateTime != null) {
                // The update time is part of the name, so editing the template changes the name
                // and the older file is no longer found; without an update time the name is just
                // the id plus ".xlsx".
                fileName += DateUtils.format(updateTime, "yyyyMMddHHmmssSS");
            }
            fileName += ".xlsx";
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                // 拼装sheet格式
                String jsonString = templateObject.getString("content_tag");
                Map<String, EntityField> fieldMap = RdesdTemplateUtils.queryTemplateEntityFieldMap(templateId, ENTITY_TEMPLATE);
                Map<String, FormulaVo> formulaVoMap = RdesdTemplateUtils.getFormulaById(templateId);
                // 获取所有动态行
                List<String> dynRowList = RdesdTemplateUtils.getDynRowNoList(templateId);
                // With an empty valMap every cell bound to a field is written blank but keeps its
                // style and any dropdown validation; only unbound cells keep their text.
                buildExcel(buildType, jsonString, fieldMap, file, formulaVoMap, new HashMap<>(), dynRowList);
            }
        }
        return fileName;

    }

    /**
     * Only returns the path when the file already exists, so callers control caching through the
     * file they pass.
     */
    @SuppressWarnings("unchecked")
    public static String buildExcel(String buildType, String jsonString, Map<String, EntityField> fieldMap,
                                    File file, Map<String, FormulaVo> formulaVoMap, Map<String, String> valMap, List<String> dynRowList) {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            XSSFWorkbook wb = new XSSFWorkbook();
            XSSFCellStyle cellStyle = wb.createCellStyle();
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);

            LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);

            // 先获取sheet数据，循环顺序
            Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
            // Keyed by each sheet's index property (default 0), so sheets are created in ascending
            // index order; two sheets with the same index keep only the later one.
            Map<Integer, Map.Entry<String, LinkedHashMap>> sheetMap = new TreeMap<>();
            while (iterator.hasNext()) {
                Map.Entry<String, LinkedHashMap> entry = iterator.next();
                if (null != entry && !SpreadUtils.isSheetInvisible(entry)) {
                    sheetMap.put(Integer.valueOf(entry.getValue().getOrDefault("index", "0").toString()), entry);
                }
            }
            // Reused for every merged cell of every sheet and cleared before each use.
            List<Integer> rowList = new ArrayList<>();
            for (Map.Entry<Integer, Map.Entry<String, LinkedHashMap>> sheetEntry : sheetMap.entrySet()) {
                Map.Entry<String, LinkedHashMap> entry = sheetEntry.getValue();
                String name = (String) entry.getValue().get("name");
                // POI's createSheet throws on a duplicate sheet name, so sheet names must be
                // unique.
                XSSFSheet sheet = wb.createSheet(name);
                sheet.setDefaultColumnWidth(20);
                Map<String, List<Cell>> dataMap = RdesdTemplateUtils.getDataCell(entry,
                        SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), dynRowList);

                List<Integer> colWidthList = SpreadUtils.parseColumns(entry, 30);
                int index = 0;
                for (Integer integer : colWidthList) {
                    // Widths are scaled by 30 into POI units of 1/256 character, e.g. 100 becomes
                    // 3000, about 11.7 characters; values above 255*256 = 65280, POI's maximum,
                    // are capped, and negative ones autosize the column.
                    int width = integer * 30;
                    if (width > 255 * 256) {
                        sheet.setColumnWidth(index++, 255 * 256);
                    } else if (width < 0) {
                        sheet.autoSizeColumn(index++);
                    } else {
                        sheet.setColumnWidth(index++, width);
                    }
                }
                // key 模板行号 值是生成的行号
                Map<Integer, List<Integer>> rowTemplateRowMap = new HashMap<>();
                // 生成结果excel
                if (BUILD_RESULT.equals(buildType)) {
                    buildExport(wb, sheet, dataMap, fieldMap, formulaVoMap, valMap, rowTemplateRowMap);
                } else {
                    for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
                        String dataRow = data.getKey();
                        int createRow;
                        // A key holds a plain row number or text#row, e.g. "abc#5" gives row 5; a
                        // part that is not a number makes parseInt throw.
                        if (dataRow.contains("#")) {
                            createRow = Integer.parseInt(dataRow.substring(dataRow.indexOf('#') + 1));
                        } else {
                            createRow = Integer.parseInt(dataRow);
                        }
                        createSheetRow(wb, sheet, createRow, data, fieldMap, formulaVoMap, valMap, null);
                    }
                }
                List<Cell> spanList = SpreadUtils.getSpanCell(entry);
                if (BUILD_RESULT.equals(buildType)) {
                    // 结果excel合并单元格
                    for (Cell cell : spanList) {
                        // Gather every output row produced from the template rows this span
                        // covers.
                        rowList.clear();
                        int row = cell.getRow();
                        int rowCount = cell.getRowCount();
                        for (int i = 0; i < rowCount; i++) {
                            List<Integer> integers = rowTemplateRowMap.get(row + i);
                            if (integers != null) {
                                rowList.addAll(integers);
                            }
                        }
                        // Spans whose rows produced no output, such as a dynamic row without data,
                        // add no merge.
                        if (rowList.size() > 0) {
                            Integer firstRow = rowList.get(0);
                            // A one-row span may have been expanded into several output rows by a
                            // dynamic row, so each gets its own horizontal merge; e.g. template
                            // row 4 written to rows 6, 7 and 8 gives three merges over the same
                            // columns.
                            if (rowCount == 1) {
                                for (Integer fr : rowList) {
                                    CellRangeAddress region = new CellRangeAddress(fr, fr, cell.getCol(),
                                            cell.getCol() + cell.getColCount() - 1);
                                    sheet.addMergedRegion(region);
                                }
                            } else {
                                // A taller span merges from the first output row over as many rows
                                // as were collected, e.g. template rows 3 and 4 written to [5] and
                                // [6, 7] merge rows 5 to 7; this relies on the collected rows
                                // being consecutive.
                                int lastRow = firstRow + rowList.size() - 1;
                                CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, cell.getCol(),
                                        cell.getCol() + cell.getColCount() - 1);
                                sheet.addMergedRegion(region);
                            }
                        }
                    }
                } else {
                    for (Cell cell : spanList) {
                        CellRangeAddress region = new CellRangeAddress(cell.getRow(),
                                cell.getRow() + cell.getRowCount() - 1, cell.getCol(),
                                cell.getCol() + cell.getColCount() - 1);
                        sheet.addMergedRegion(region);
                    }
                }
            }

            // A write failure is logged, not thrown, and the path is still returned.
            try {
                FileOutputStream fout = new FileOutputStream(file);
                wb.write(fout);
                fout.close();
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("生成模板文件失败。", "ExcelUtils_0", "taxc-rdesd", new Object[0]), e);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes data rows packed one after another and records in rowTemplateRowMap which output rows
     * each template row produced, which the caller needs to place merges.
     */
    private static void buildExport(XSSFWorkbook wb, XSSFSheet sheet, Map<String, List<Cell>> dataMap,
                                    Map<String, EntityField> fieldMap,
                                    Map<String, FormulaVo> formulaVoMap, Map<String, String> valMap, Map<Integer, List<Integer>> rowTemplateRowMap) {
        // 数据行标识 entityId + "_" + ewblxh
        Set<String> rowSet = valMap.keySet().stream().map(s -> s.substring(0, s.lastIndexOf('_'))).collect(Collectors.toSet());
        // The valMap key "E1_2_amt" adds "E1_2" to rowSet above; each key must contain '_', or
        // substring throws. Output starts at the row number of the first dataMap entry and then
        // advances one row per written row.
        int index = -1;
        for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
            String dataRow = data.getKey();
            boolean isDynRow = false;
            int createRow;
            if (dataRow.contains("#")) {
                createRow = Integer.parseInt(dataRow.substring(dataRow.indexOf('#') + 1));
                isDynRow = true;
            } else {
                createRow = Integer.parseInt(dataRow);
            }
            if (index == -1) {
                index = createRow;
            }
            // 动态行
            if (isDynRow) {
                List<Cell> cells = data.getValue();
                // 动态行约定标识在尾部
                Cell cell = cells.get(cells.size() - 1);
                String text = cell.getText();
                // The marker text after the first '#' is split again on '#', e.g. "dynRow#E1#1"
                // gives entity "E1" and start number 1; a marker without a second part throws.
                String dynRowNo = text.substring(text.indexOf('#') + 1);
                if (StringUtils.isNotBlank(dynRowNo)) {
                    String[] split = dynRowNo.split("#");
                    int ewblxh = Integer.parseInt(split[1]);
                    // 存在数据行(entityId + "_" + ewblxh)时逐行生成
                    String dynRowId = split[0] + "_" + ewblxh;
                    // One row is written per consecutive number found in rowSet, stopping at the
                    // first gap: with E1_1 and E1_2 but no E1_3, two rows are written; with none,
                    // the dynamic row writes nothing and gets no rowTemplateRowMap entry.
                    while (rowSet.contains(dynRowId)) {
                        createSheetRow(wb, sheet, index, data, fieldMap, formulaVoMap, valMap, ewblxh);
                        List<Integer> integers = rowTemplateRowMap.computeIfAbsent(createRow, k -> new ArrayList<>());
                        integers.add(index);
                        index++;
                        ++ewblxh;
                        dynRowId = split[0] + "_" + ewblxh;
                    }
                }
            } else {
                // A static row is always written, at the next free output row.
                createSheetRow(wb, sheet, index, data, fieldMap, formulaVoMap, valMap, null);
                List<Integer> integers = rowTemplateRowMap.computeIfAbsent(createRow, k -> new ArrayList<>());
                integers.add(index);
                index++;
            }
        }
    }

    /**
     * Writes one output row at index from a template row's cells; ewblxh is non-null only for
     * dynamic rows and replaces each field's own number when reading values.
     */
    private static void createSheetRow(XSSFWorkbook wb, XSSFSheet sheet, int index, Map.Entry<String, List<Cell>> data,
                                       Map<String, EntityField> fieldMap,
                                       Map<String, FormulaVo> formulaVoMap, Map<String, String> valMap, Integer ewblxh) {
        XSSFRow row = sheet.createRow(index);

        for (Cell cell : data.getValue()) {

            XSSFCell xssfCell = row.createCell(cell.getCol());
            String text = cell.getText();
            if (StringUtils.isNotBlank(text)) {
                text = text.trim();
            }
            // A trailing '%' is removed before the field lookup, so the text "rate%" is looked up
            // as "rate".
            if (StringUtils.isNotEmpty(text) && text.endsWith("%")) {
                text = text.substring(0, text.length() - 1);
            }
            // Marker cells are created but stay empty and unstyled.
            if (StringUtils.isNotBlank(text) && text.startsWith(DYN_ROW_NO_PRE)) {
                continue;
            }
            EntityField field = fieldMap.get(text);
            xssfCell.setCellStyle(RdesdTemplateUtils.getCellStyle(wb, field, cell.getStyle()));
            // Cells not bound to a field keep their literal text.
            if (field == null) {
                xssfCell.setCellValue(text);
                continue;
            }
            String fieldId = field.getFieldId();
            String[] fieldIdParts = fieldId.split("#");
            if (ewblxh != null) {
                // The value key is entityId_number_lastPart, where lastPart follows the final '#'
                // of the field id; e.g. field id "a#b#amt" in entity E1 with ewblxh 2 reads
                // "E1_2_amt".
                fieldId = field.getEntityId() + "_" + ewblxh + "_" + fieldIdParts[fieldIdParts.length - 1];
            } else {
                fieldId = field.getEntityId() + "_" + field.getEwblxh() + "_" + fieldIdParts[fieldIdParts.length - 1];
            }
            // Formulas are looked up with the field's own number, so every generated copy of a
            // dynamic row shares the template row's formula.
            FormulaVo formulaVo = formulaVoMap.get(field.getEntityId() + "#"
                    + field.getEwblxh() + "#" + fieldIdParts[fieldIdParts.length - 1]);
            text = valMap.getOrDefault(fieldId, "");
            // 单元格下拉框选择
            if (formulaVo != null && ("3".equals(formulaVo.getCellType()) || "4".equals(formulaVo.getCellType()))) {
                // For cell types 3 and 4 the parsed map turns the stored value into display text,
                // and an unknown value shows blank; a dropdown limited to the display values is
                // also added.
                Map<String, String> valueMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                text = valueMap.getOrDefault(text, "");
                CellRangeAddressList regions = new CellRangeAddressList(cell.getRow(), cell.getRow(), cell.getCol(), cell.getCol());
                DataValidationHelper helper = sheet.getDataValidationHelper();
                DataValidationConstraint constraint = helper.createExplicitListConstraint(valueMap.values().toArray(new String[0]));
                DataValidation validation = helper.createValidation(constraint, regions);
                sheet.addValidationData(validation);
            }
            if ("Combo".equals(field.getFieldType())) {
                // Multiselect values are comma-separated; wrapping each in brackets, e.g. "1,3"
                // into "[1],[3]", makes the check match whole values, so "1" is not found inside
                // "13". Matching items' localized names are joined in combo item order, replacing
                // any dropdown text set above.
                String v = "[" + valMap.getOrDefault(fieldId, "").replaceAll(",", "],[") + "]";
                List<String> itemList = new ArrayList<>();
                for (ValueMapItem item : field.getComboItems()) {
                    if (v.contains("[" + item.getValue() + "]")) {
                        itemList.add(item.getName().getLocaleValue());
                    }
                }
                text = String.join(",", itemList);
            } else if (null != formulaVo && "5".equals(formulaVo.getCellType())
                    && "Basedata".equals(field.getFieldType())) {
                // For base data cells of type 5, the first parsed entry names the entity to query
                // and its value lists the fields to read; the stored value is the record id, and a
                // non-numeric value queries id 0.
                Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                // 单元格类型
                if (itemMap != null) {
                    Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
                    String key = cellTypeEntry.getKey();
                    List<String> selectFieldList = TemplateShowUtils.parseBaseDataFieldList(cellTypeEntry.getValue());
                    DynamicObject object = QueryServiceHelper.queryOne(key, String.join(",", selectFieldList),
                            new QFilter[]{new QFilter("id", "=", StringUtils.isNumeric(text) ? Long.parseLong(text) : 0L)});
                    text = TemplateShowUtils.getDisplayText(cellTypeEntry.getValue(), object);
                }
            }
            xssfCell.setCellValue(text);
        }

    }

    /**
     * Converts any cell to text: dates as yyyy-MM-dd, other numbers with at most two decimals
     * (3.456 gives "3.46", 2.0 gives "2"), blank and error as "". Formula cells producing text
     * return that text; other formula results are read as numbers.
     */
    public static String getStringValueFromCell(org.apache.poi.ss.usermodel.Cell cell) {
        // Formatters are built on each call, so no instance is shared between threads.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String cellValue = "";
        if (cell == null) {
            return cellValue;
        }

        CellType cellType = cell.getCellType();

        if (cellType == CellType.STRING) {
            cellValue = cell.getRichStringCellValue().toString();
        } else if (cellType == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(cell)) {
                double d = cell.getNumericCellValue();
                Date date = DateUtil.getJavaDate(d);
                cellValue = sFormat.format(date);
            } else {
                cellValue = decimalFormat.format(cell.getNumericCellValue());
            }
        } else if (cellType == CellType.BLANK) {
            cellValue = "";
        } else if (cellType == CellType.BOOLEAN) {
            cellValue = String.valueOf(cell.getBooleanCellValue());
        } else if (cellType == CellType.ERROR) {
            cellValue = "";
        } else if (cellType == CellType.FORMULA) {
            if (cell.getCachedFormulaResultType() == CellType.STRING) {
                cellValue = cell.getRichStringCellValue().toString();
            } else if (DateUtil.isCellDateFormatted(cell)) {
                cellValue = sFormat.format(cell.getDateCellValue());
            } else {
                // Numeric formula results are not rounded like plain numeric cells: 3.456 stays
                // "3.456" and 2 becomes "2.0".
                cellValue = String.valueOf(cell.getNumericCellValue());
            }
        }
        return cellValue;
    }

}
