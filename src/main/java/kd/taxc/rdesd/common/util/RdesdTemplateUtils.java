/*
 * Reads a report template's stored spreadsheet JSON, turns its cell texts into field references,
 * dynamic-row markers, ordered cell lists and Excel styles, and loads the values those references
 * point at. getTemplateTexts and dataTable are the shared readers. queryTemplateEntityFieldMap and
 * getDynRowNoList get their texts through getTemplateTexts, which walks the cells through
 * dataTable, and getDataCell also walks cells through dataTable, so numeric row and column order
 * holds in all of them. queryData reuses the parsed references to run one query per entity for an
 * org and period, then flattens the rows into a string map. getCellStyle shares workbook styles
 * through the weakly keyed STYLE_INDEXES cache.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表模板（bdtaxr_template_main.content_tag 的表格 JSON）的解析与取数。
 * 单元格文本 "实体#行序号#字段" 引用数据字段，"dynRow#实体#起始行序号" 标记动态行（放在该行最后一列）。
 */
public class RdesdTemplateUtils {
    /**
     * Entity whose rows hold the formula of each template cell, with the cell's reference text in
     * formulakey.
     */
    private static final String FORMULA_ENTITY = "bdtaxr_template_formula";
    /**
     * Per-workbook map from a style's JSON text to the index of the workbook style made for it.
     * Weak keys let an entry go once its workbook is no longer referenced, and the synchronized
     * wrapper guards the outer map.
     */
    private static final Map<XSSFWorkbook, Map<String, Integer>> STYLE_INDEXES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * 模板单元格公式，key：实体#行序号#字段
     */
    public static Map<String, FormulaVo> getFormulaById(Long templateId) {
        Map<String, FormulaVo> map = new HashMap<>();
        // Only the cell type and formula name are copied. When a formulakey repeats, the row read
        // last wins.
        for (DynamicObject row : QueryServiceHelper.query(FORMULA_ENTITY, "id,formulakey,celltype,formulaname",
                new QFilter[]{new QFilter("template", "=", templateId)})) {
            FormulaVo vo = new FormulaVo();
            vo.setCellType(row.getString("celltype"));
            vo.setFormulaName(row.getString("formulaname"));
            map.put(row.getString("formulakey"), vo);
        }
        return map;
    }

    /**
     * 模板中引用的数据字段，key为单元格文本（实体#行序号#字段）
     */
    public static Map<String, EntityField> queryTemplateEntityFieldMap(Long templateId, String templateEntity) {
        Map<String, EntityField> map = new HashMap<>();
        for (String text : getTemplateTexts(templateId, templateEntity)) {
            String[] parts = text.split("#");
            // Keeps only three-part texts that are not dynamic-row markers and whose middle part
            // is numeric. "ent#3#amt" passes, but "ent#total#amt" is skipped.
            if (parts.length != 3 || text.startsWith(ExcelUtils.DYN_ROW_NO_PRE) || !StringUtils.isNumeric(parts[1])) {
                continue;
            }
            // A null property fails both instanceof tests below, so such a field is typed "Text"
            // with no items.
            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(parts[0]).findProperty(parts[2]);
            List<ValueMapItem> items = new ArrayList<>();
            String fieldType = "Text";
            // Only combo fields carry their value items; base-data fields get their type but an
            // empty list.
            if (property instanceof ComboProp) {
                fieldType = "Combo";
                items.addAll(((ComboProp) property).getComboItems());
            } else if (property instanceof BasedataProp) {
                fieldType = "Basedata";
            }
            map.put(text, new EntityField(text, parts[0], parts[1], fieldType, items));
        }
        return map;
    }

    /**
     * 模板中的动态行标记（dynRow#实体#起始行序号）
     */
    public static List<String> getDynRowNoList(Long templateId) {
        List<String> list = new ArrayList<>();
        // Always reads the ENTITY_TEMPLATE entity, unlike queryTemplateEntityFieldMap, which takes
        // the entity as a parameter.
        for (String text : getTemplateTexts(templateId, ExcelUtils.ENTITY_TEMPLATE)) {
            if (text.startsWith(ExcelUtils.DYN_ROW_NO_PRE)) {
                list.add(text);
            }
        }
        return list;
    }

    /**
     * 一个页签的单元格，按模板行号升序；普通行key为行号，动态行key为 dynRow#行号，动态行标记单元格排在最后
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> sheetEntry, Map<String, JSONObject> styles, List<String> dynRowList) {
        Map<String, List<Cell>> result = new LinkedHashMap<>();
        // dataTable gives rows and columns in ascending numeric order, so the result map and each
        // cell list follow the sheet layout.
        for (Map.Entry<Integer, Map<Integer, Map>> row : dataTable(sheetEntry.getValue()).entrySet()) {
            List<Cell> cells = new ArrayList<>();
            Cell marker = null;
            for (Map.Entry<Integer, Map> col : row.getValue().entrySet()) {
                Object value = col.getValue().get("value");
                Object styleValue = col.getValue().get("style");
                JSONObject style = null;
                // A string style is looked up by name in styles, and a map style is an inline
                // style that gets wrapped. Anything else, or a string style with no styles map,
                // leaves the cell unstyled.
                if (styleValue instanceof String && styles != null) {
                    style = styles.get(styleValue);
                } else if (styleValue instanceof Map) {
                    style = new JSONObject((Map<String, Object>) styleValue);
                }
                Cell cell = new Cell();
                cell.setRow(row.getKey());
                cell.setCol(col.getKey());
                cell.setRowCount(1);
                cell.setColCount(1);
                cell.setText(value == null ? null : String.valueOf(value));
                cell.setStyle(style);
                // A match needs the whole trimmed text to equal a marker. If a row holds several
                // marker cells, only the last one read is kept.
                if (value != null && dynRowList != null && dynRowList.contains(String.valueOf(value).trim())) {
                    marker = cell;
                } else {
                    cells.add(cell);
                }
            }
            if (marker != null) {
                cells.add(marker);
            }
            // Example: row 7 with a marker is keyed by the dynamic-row prefix plus "7", while row
            // 8 without one is keyed "8".
            result.put(marker != null ? ExcelUtils.DYN_ROW_NO_PRE + row.getKey() : String.valueOf(row.getKey()), cells);
        }
        return result;
    }

    /**
     * 单元格样式：细边框，按模板的对齐、加粗、换行设置
     */
    public static XSSFCellStyle getCellStyle(XSSFWorkbook wb, EntityField field, JSONObject style) {
        // Identical template styles share one workbook style (a workbook holds at most 64000).
        // Indexes, not style objects, are cached: a style refers back to its workbook, which
        // would keep the weak key alive.
        Map<String, Integer> indexes = STYLE_INDEXES.computeIfAbsent(wb, k -> new HashMap<>());
        // A null style gets its own single key, so all unstyled cells share one plain bordered
        // style.
        String key = style == null ? "" : style.toJSONString();
        Integer index = indexes.get(key);
        if (index != null) {
            // A hit returns the shared style object, so changing it changes every cell built from
            // the same template style.
            return wb.getCellStyleAt(index);
        }
        XSSFCellStyle cellStyle = wb.createCellStyle();
        indexes.put(key, (int) cellStyle.getIndex());
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        if (style != null) {
            Object hAlign = style.get("hAlign");
            if (hAlign != null) {
                String align = String.valueOf(hAlign);
                // hAlign "1" gives centre, "2" gives right, and any other value gives left.
                // Without hAlign the workbook's default alignment stays.
                cellStyle.setAlignment("1".equals(align) ? HorizontalAlignment.CENTER
                        : "2".equals(align) ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
            }
            // A missing wordWrap reads as false, so wrapping is set only when the template asks
            // for it.
            if (style.getBooleanValue("wordWrap")) {
                cellStyle.setWrapText(true);
            }
            Object font = style.get("font");
            // Any font text containing "bold" gets a new bold font. Only newly made styles create
            // a font; cached hits reuse theirs.
            if (font != null && String.valueOf(font).contains("bold")) {
                XSSFFont bold = wb.createFont();
                bold.setBold(true);
                cellStyle.setFont(bold);
            }
        }
        return cellStyle;
    }

    /**
     * 按模板引用的字段取组织、所属期的数据，key：实体+分隔符+行序号+分隔符+字段
     */
    public static Map<String, String> queryData(Long templateId, String orgId, Date startDate, Date endDate, String sep) {
        Map<String, Set<String>> entityFields = new LinkedHashMap<>();
        // Groups the referenced columns by entity, cutting each field id to the text after its
        // last '#'. For example, "ent#1#amt" and "ent#2#amt" both give ent → {amt}.
        for (EntityField field : queryTemplateEntityFieldMap(templateId, ExcelUtils.ENTITY_TEMPLATE).values()) {
            String fieldId = field.getFieldId();
            entityFields.computeIfAbsent(field.getEntityId(), k -> new LinkedHashSet<>())
                    .add(fieldId.substring(fieldId.lastIndexOf('#') + 1));
        }
        Map<String, String> valMap = new HashMap<>();
        // A blank org returns the empty map without querying any data, although the template has
        // already been read above.
        if (StringUtils.isBlank(orgId)) {
            return valMap;
        }
        // Rows must match the org and both period bounds exactly, each date first passed through
        // DateUtils.getDayFirst. A non-numeric org id makes Long.parseLong throw.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", DateUtils.getDayFirst(startDate)))
                .and(new QFilter("skssqz", "=", DateUtils.getDayFirst(endDate)));
        for (Map.Entry<String, Set<String>> entry : entityFields.entrySet()) {
            Set<String> fields = entry.getValue();
            // ewblxh is taken out of the set so it is not selected twice; it is always selected
            // first and used as the row number.
            fields.remove("ewblxh");
            String selectFields = "ewblxh" + (fields.isEmpty() ? "" : "," + String.join(",", fields));
            for (DynamicObject row : QueryServiceHelper.query(entry.getKey(), selectFields, new QFilter[]{filter}, "ewblxh")) {
                // A blank row number counts as "1". Rows sharing a number overwrite earlier values
                // in the map.
                String ewblxh = StringUtils.isBlank(row.getString("ewblxh")) ? "1" : row.getString("ewblxh");
                // Example: with entity "ent", sep "_", row "2" and field amt = 12.50, the map gets
                // "ent_2_amt" → "12.5" and "ent_2_ewblxh" → "2".
                String prefix = entry.getKey() + sep + ewblxh + sep;
                valMap.put(prefix + "ewblxh", ewblxh);
                for (String field : fields) {
                    valMap.put(prefix + field, toText(row.get(field)));
                }
            }
        }
        return valMap;
    }

    /**
     * Null gives "". A decimal loses trailing zeros and is never written with an exponent, so
     * 100.00 gives "100". Dates go through DateUtils.format, base-data objects give their primary
     * key, and anything else uses String.valueOf.
     */
    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    /**
     * 模板所有页签中非空的单元格文本
     */
    @SuppressWarnings("rawtypes")
    private static Set<String> getTemplateTexts(Long templateId, String templateEntity) {
        Set<String> texts = new LinkedHashSet<>();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, templateEntity);
        // A template that is not found, or whose content_tag is blank, gives an empty set.
        if (template == null || StringUtils.isBlank(template.getString("content_tag"))) {
            return texts;
        }
        for (Map sheet : SpreadUtils.getTemplateSheetMapFromJsonString(template.getString("content_tag")).values()) {
            for (Map<Integer, Map> cols : dataTable(sheet).values()) {
                for (Map cell : cols.values()) {
                    Object value = cell.get("value");
                    if (value != null && StringUtils.isNotBlank(String.valueOf(value))) {
                        String text = String.valueOf(value).trim();
                        // One trailing "%" is dropped, so "ent#2#rate%" reads as "ent#2#rate". The
                        // set keeps each text once, in first-seen order.
                        texts.add(text.endsWith("%") ? text.substring(0, text.length() - 1) : text);
                    }
                }
            }
        }
        return texts;
    }

    /**
     * 页签的 data.dataTable：行号 -> 列号 -> 单元格
     */
    @SuppressWarnings("rawtypes")
    private static TreeMap<Integer, Map<Integer, Map>> dataTable(Map sheet) {
        TreeMap<Integer, Map<Integer, Map>> rows = new TreeMap<>();
        // A sheet without a data map holding a dataTable map gives no rows.
        Object data = sheet.get("data");
        Object table = data instanceof Map ? ((Map) data).get("dataTable") : null;
        if (!(table instanceof Map)) {
            return rows;
        }
        for (Object rowEntry : ((Map) table).entrySet()) {
            Map.Entry row = (Map.Entry) rowEntry;
            // Rows and cells that are not maps are skipped. A row with no map cells still appears,
            // with an empty column map.
            if (!(row.getValue() instanceof Map)) {
                continue;
            }
            TreeMap<Integer, Map> cols = new TreeMap<>();
            for (Object colEntry : ((Map) row.getValue()).entrySet()) {
                Map.Entry col = (Map.Entry) colEntry;
                if (col.getValue() instanceof Map) {
                    // Keys are parsed as integers into TreeMaps, so rows "10" and "2" come out as
                    // 2 then 10 rather than in string order. A non-integer key throws
                    // NumberFormatException.
                    cols.put(Integer.valueOf(String.valueOf(col.getKey())), (Map) col.getValue());
                }
            }
            rows.put(Integer.valueOf(String.valueOf(row.getKey())), cols);
        }
        return rows;
    }
}
