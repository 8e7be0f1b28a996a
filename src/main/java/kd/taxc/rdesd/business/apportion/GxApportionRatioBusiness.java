/*
 * Supplies the table names and the "gqrd" purpose code that AbstractApportionRatioBusiness works
 * with, for the gqrd variant of ratios.
 */
package kd.taxc.rdesd.business.apportion;

public class GxApportionRatioBusiness extends AbstractApportionRatioBusiness {
    @Override
    public String getWftTpTable() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    public String getFtblTreeTable() {
        return "rdesd_fzz_gx_ftbltree";
    }

    @Override
    public String geFtblTpTable() {
        return "rdesd_fzz_gx_ftbl_tp";
    }

    @Override
    public String getFtblTable() {
        return "rdesd_fzz_gx_ftbl";
    }

    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }
}
