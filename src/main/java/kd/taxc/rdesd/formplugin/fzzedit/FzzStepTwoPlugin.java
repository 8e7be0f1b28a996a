/*
 * Configures the shared second declaration step for the "jjkc" purpose. It uses a rdesd_cost_type
 * tree on the left and the rdesd_fzzmx_wft table, or its _tp draft variant, on the right; step
 * four uses the same right-hand entities.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import kd.taxc.rdesd.formplugin.basedeclare.steps.StepTwoPlugin;

public class FzzStepTwoPlugin extends StepTwoPlugin {
    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }

    @Override
    public String getTpRightTableEntityName() {
        return "rdesd_fzzmx_wft_tp";
    }

    @Override
    public String getRightTableEntityName() {
        return "rdesd_fzzmx_wft";
    }

    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_cost_type";
    }

    @Override
    public boolean hasTreeNode() {
        return true;
    }
}
