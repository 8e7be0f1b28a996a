/*
 * Binds the shared step-one plugin to the "gqrd" purpose and the project entity "rdesd_fzz_gx_xm".
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import kd.taxc.rdesd.formplugin.basedeclare.steps.StepOnePlugin;

public class HighTechFzzStepOnePlugin extends StepOnePlugin {

    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }

    @Override
    public String getEntityName() {

        return "rdesd_fzz_gx_xm";
    }

}
