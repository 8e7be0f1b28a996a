// Small working replacement for the tax-base module's tax-org readers (taxpayer id and name of a bastax_taxorg record).
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxOrgUtil {
    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return read(taxOrg, "entry_unifiedsocialcode", "unifiedsocialcode");
    }

    public static String getTaxpayer(DynamicObject taxOrg) {
        String taxpayer = read(taxOrg, "entry_taxpayer", "taxpayer");
        return taxpayer != null || taxOrg == null ? taxpayer : taxOrg.getString("name");
    }

    // The latest registration row's value (last non-empty row of entryentity), else the header field.
    private static String read(DynamicObject taxOrg, String entryField, String headerField) {
        if (taxOrg == null) {
            return null;
        }
        String value = null;
        if (taxOrg.containsProperty("entryentity")) {
            for (DynamicObject row : taxOrg.getDynamicObjectCollection("entryentity")) {
                String v = row.getString(entryField);
                if (v != null && !v.isEmpty()) {
                    value = v;
                }
            }
        }
        if (value == null && taxOrg.containsProperty(headerField)) {
            value = taxOrg.getString(headerField);
        }
        return value == null || value.isEmpty() ? null : value;
    }
}
