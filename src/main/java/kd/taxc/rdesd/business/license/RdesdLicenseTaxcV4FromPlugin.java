/*
 * Form plugin that runs the inherited preOpenForm licence handling, guarded by a constant switch
 * that is true, so the parent call always runs.
 */
package kd.taxc.rdesd.business.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;

public class RdesdLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

    private static final Boolean isOpenLicense = true;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (isOpenLicense) {
            super.preOpenForm(e);
        }
    }

}
