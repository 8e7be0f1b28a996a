/*
 * Turns proposed sheet names into names fit for Excel sheets: at most 31 characters, with
 * characters such as / \ ? * [ ] : quotes and spaces removed, and altered when they clash with an
 * earlier result. checkSheetName walks the list in order and passes each name's 1-based position
 * to validateSheetName, together with the map of results so far. It then returns only the names
 * that had to change.
 */
package kd.taxc.rdesd.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 附注定制导出辅助类
 *
 */
public class FzzExportUtils {
    /**
     * The result is a HashMap from original to replacement, so input order is lost and unchanged
     * names are left out; e.g. ["A", "B:C"] gives only "B:C" mapped to "BC".
     */
    public static Map<String, String> checkSheetName(List<String> names) {
        int i = 1;
        LinkedHashMap<String,String> map = new LinkedHashMap<>();
        List<String> succKeys = new ArrayList<>();
        for(String detailinfo:names){
            String validateSheetName = validateSheetName(detailinfo,i,map);
            if(validateSheetName.equals(detailinfo)){
                succKeys.add(detailinfo);
                map.put(detailinfo, validateSheetName);
            }else{
                map.put(detailinfo, validateSheetName);
            }
            i++;
        }
        return map.entrySet().stream().filter(m->!succKeys.contains(m.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
    /**
     * A null or empty name becomes its index, e.g. index 3 gives "3"; otherwise the name is cut to
     * 31 characters before removals, so the result can be shorter.
     */
    public static String validateSheetName(String sheetName, int index,Map<String,String> map) {
        if (sheetName == null) {
            return String.valueOf(index);
        }
        int len = sheetName.length();
        if (len < 1) {
            return String.valueOf(index);
        }
        String limitSheetName = len > 31 ? sheetName.substring(0, 31) : sheetName;
        String newValue = limitSheetName.replaceAll(String.valueOf('/'), "")
                .replaceAll("\\\\", "")
                .replaceAll("\\?", "")
                .replaceAll("\\*", "")
                .replaceAll("]", "")
                .replaceAll("\\[", "")
                .replaceAll(":", "")
                .replaceAll("/", "")
                .replaceAll("\"", "")
                .replaceAll(">", "")
                .replaceAll(" ", "")
                .replaceAll("<", "")
                .replaceAll("\\|", "")
                .replaceAll(String.valueOf('\''), "")
                .trim();
        // On a clash with an earlier replacement, the last two characters are swapped for the
        // index, e.g. "Notes" at index 7 becomes "Not7". A name under two characters becomes the
        // index alone.
        if(map.containsValue(newValue)){
            newValue = newValue.substring(0, Math.max(0, newValue.length()-2)).concat(String.valueOf(index));
        }
        return newValue;
    }

}
