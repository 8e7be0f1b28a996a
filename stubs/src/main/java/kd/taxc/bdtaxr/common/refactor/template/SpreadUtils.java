// Small working replacement for the tax-base module's spreadsheet-template JSON reader (no renderer).
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

public class SpreadUtils {
    @SuppressWarnings("rawtypes")
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String json) {
        LinkedHashMap<String, LinkedHashMap> sheets = new LinkedHashMap<>();
        JSONObject root = json == null || json.trim().isEmpty() ? null : JSON.parseObject(json);
        JSONObject all = root == null ? null : root.getJSONObject("sheets");
        if (all != null) {
            for (String name : all.keySet()) {
                sheets.put(name, new LinkedHashMap<String, Object>(all.getJSONObject(name)));
            }
        }
        return sheets;
    }

    @SuppressWarnings("rawtypes")
    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> sheet) {
        Object visible = sheet.getValue().get("visible");
        return visible != null && ("0".equals(visible.toString()) || "false".equalsIgnoreCase(visible.toString()));
    }

    public static Map<String, JSONObject> parseStyles(JSONObject json) {
        Map<String, JSONObject> styles = new LinkedHashMap<>();
        JSONArray named = json == null ? null : json.getJSONArray("namedStyles");
        if (named != null) {
            for (int i = 0; i < named.size(); i++) {
                JSONObject style = named.getJSONObject(i);
                if (style != null && style.getString("name") != null) {
                    styles.put(style.getString("name"), style);
                }
            }
        }
        return styles;
    }

    @SuppressWarnings("rawtypes")
    public static List<Integer> parseColumns(Map.Entry<String, LinkedHashMap> sheet, int defaultWidth) {
        List<Integer> widths = new ArrayList<>();
        Object columns = sheet.getValue().get("columns");
        if (columns instanceof List) {
            for (Object c : (List) columns) {
                Object size = c instanceof Map ? ((Map) c).get("size") : null;
                widths.add(size == null ? defaultWidth : (int) Double.parseDouble(size.toString()));
            }
        }
        return widths;
    }

    @SuppressWarnings("rawtypes")
    public static List<Cell> getSpanCell(Map.Entry<String, LinkedHashMap> sheet) {
        List<Cell> spans = new ArrayList<>();
        Object list = sheet.getValue().get("spans");
        if (list instanceof List) {
            for (Object o : (List) list) {
                JSONObject s = (JSONObject) JSON.toJSON(o);
                spans.add(new Cell(s.getIntValue("row"), s.getIntValue("col"), Math.max(1, s.getIntValue("rowCount")),
                        Math.max(1, s.getIntValue("colCount")), null, null));
            }
        }
        return spans;
    }
}
