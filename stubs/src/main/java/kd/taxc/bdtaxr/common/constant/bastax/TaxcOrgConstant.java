// Small working replacement for the tax-base module's tax-org constants.
package kd.taxc.bdtaxr.common.constant.bastax;

public class TaxcOrgConstant {
    public static final String ENTITYNAME = "bastax_taxorg";
}
