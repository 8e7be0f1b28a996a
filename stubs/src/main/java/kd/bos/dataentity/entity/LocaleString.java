// Stand-in for the host platform's multi-language text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    /**
     * Prefers zh_CN whatever the current language, unlike the platform's LocaleString.
     */
    public String getLocaleValue() {
        String v = get("zh_CN");
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue_zh_CN(String value) { put("zh_CN", value); }
    public void setLocaleValue_en(String value) { put("en_US", value); }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
