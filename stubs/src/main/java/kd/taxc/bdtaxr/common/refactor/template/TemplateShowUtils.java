// Small working replacement for the tax-base module's template cell-type reader (drop-down and basedata cells).
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateShowUtils {
    private static final Pattern FIELD = Pattern.compile("\\{([^}]+)}");

    public static Map<String, String> parseCellType(String formulaName) {
        if (formulaName == null || !formulaName.trim().startsWith("{")) {
            return null;
        }
        JSONObject json = JSON.parseObject(formulaName);
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : json.keySet()) {
            result.put(key, json.getString(key));
        }
        return result;
    }

    public static List<String> parseBaseDataFieldList(String spec) {
        List<String> fields = new ArrayList<>();
        Matcher m = FIELD.matcher(spec == null ? "" : spec);
        while (m.find()) {
            fields.add(m.group(1).trim());
        }
        if (fields.isEmpty() && spec != null) {
            for (String f : spec.split(",")) {
                if (!f.trim().isEmpty()) {
                    fields.add(f.trim());
                }
            }
        }
        return fields;
    }

    public static String getDisplayText(String spec, DynamicObject row) {
        if (row == null || spec == null) {
            return "";
        }
        if (!FIELD.matcher(spec).find()) {
            List<String> parts = new ArrayList<>();
            for (String f : parseBaseDataFieldList(spec)) {
                parts.add(row.getString(f) == null ? "" : row.getString(f));
            }
            return String.join(" ", parts);
        }
        Matcher m = FIELD.matcher(spec);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = row.getString(m.group(1).trim());
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
