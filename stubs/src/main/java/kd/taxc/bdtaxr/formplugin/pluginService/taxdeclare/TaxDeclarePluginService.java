// Small working replacement for the tax-base module's declaration id service.
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import standin.Store;

public class TaxDeclarePluginService {
    public static Long generateSBBId(String declareMainTable) {
        return Store.nextId();
    }
}
