/*
 * Configures the shared first declaration step for the "jjkc" purpose, backed by the rdesd_fzz_xm
 * entity.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import kd.taxc.rdesd.formplugin.basedeclare.steps.StepOnePlugin;

public class FzzStepOnePlugin extends StepOnePlugin {
    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }

    @Override
    public String getEntityName() {
        return "rdesd_fzz_xm";
    }
}
