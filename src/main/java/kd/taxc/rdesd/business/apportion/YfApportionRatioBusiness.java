/*
 * Supplies the table names and the "jjkc" purpose code to AbstractApportionRatioBusiness, in the
 * same shape as GxApportionRatioBusiness but pointing at the non-gx tables.
 */
package kd.taxc.rdesd.business.apportion;

public class YfApportionRatioBusiness extends AbstractApportionRatioBusiness {
    @Override
    public String getWftTpTable() {
        return "rdesd_fzzmx_wft_tp";
    }

    @Override
    public String getFtblTreeTable() {
        return "rdesd_fzz_ftbl_lefttree";
    }

    @Override
    public String geFtblTpTable() {
        return "rdesd_fzz_ftbl_tp";
    }

    @Override
    public String getFtblTable() {
        return "rdesd_fzz_ftbl";
    }

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }
}
