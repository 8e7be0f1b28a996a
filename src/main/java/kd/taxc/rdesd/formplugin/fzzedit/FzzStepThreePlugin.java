/*
 * Configures the shared third declaration step for the "jjkc" purpose, using the rdesd_fzz_ftbl
 * entities for the right table, its _tp draft variant, and the left tree.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import kd.taxc.rdesd.formplugin.basedeclare.steps.StepThreePlugin;

public class FzzStepThreePlugin extends StepThreePlugin {
    @Override
    public String getRightTableEntityName() {
        return "rdesd_fzz_ftbl";
    }


    @Override
    public String getTpRightTableEntityName() {
        return "rdesd_fzz_ftbl_tp";
    }


    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_fzz_ftbl_lefttree";
    }

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }
}
