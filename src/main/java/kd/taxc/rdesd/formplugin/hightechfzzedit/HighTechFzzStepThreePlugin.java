/*
 * Points the shared step-three plugin at the right table "rdesd_fzz_gx_ftbl", its "_tp" variant
 * and the left tree "rdesd_fzz_gx_ftbltree", with purpose "gqrd".
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import kd.taxc.rdesd.formplugin.basedeclare.steps.StepThreePlugin;

/**
 * 该类为高新辅助账分摊比例
 */
public class HighTechFzzStepThreePlugin extends StepThreePlugin {
    @Override
    public String getRightTableEntityName() {
        return "rdesd_fzz_gx_ftbl";
    }

    @Override
    public String getTpRightTableEntityName() {
        return "rdesd_fzz_gx_ftbl_tp";
    }

    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_fzz_gx_ftbltree";
    }

    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }


}
