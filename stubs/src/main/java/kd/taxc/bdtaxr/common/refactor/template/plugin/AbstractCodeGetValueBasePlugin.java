// Small working replacement for the tax-base module's cell fetch plug-in base (code-valued cells).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCodeGetValueBasePlugin {
    protected Context context = new Context();

    public abstract String query(Map<String, Object> param);

    public String getValue(Map<String, Object> param, Map<String, String> data) {
        context.data = data;
        return query(param);
    }

    public static class Context {
        private Map<String, String> data = new HashMap<>();

        public Map<String, String> getData() {
            return data;
        }
    }
}
