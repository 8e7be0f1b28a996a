/*
 * Points the shared step-two plugin at the right table "rdesd_fzzmx_gx_wft" and its "_tp" variant,
 * the left tree "tpo_high_tech_costtype", and purpose "gqrd", and answers false to hasTreeNode.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import kd.taxc.rdesd.formplugin.basedeclare.steps.StepTwoPlugin;

public class HighTechFzzStepTwoPlugin extends StepTwoPlugin {
    @Override
    public String getRightTableEntityName() {
        return "rdesd_fzzmx_gx_wft";
    }

    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }

    @Override
    public String getTpRightTableEntityName() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    public String getLeftTreeEntityName() {
        return "tpo_high_tech_costtype";
    }

    @Override
    public boolean hasTreeNode() {
        return false;
    }

}
