// Small working replacement for the tax-base module's declaration wizard step pages.
package kd.taxc.bdtaxr.common.taxdeclare;

public enum DeclarePageType {
    RDESD_FZZBZ_PAGE1("rdesd_fzz_step1", "Bill"),
    RDESD_FZZBZ_PAGE2("rdesd_fzz_step2", "Bill"),
    RDESD_FZZBZ_PAGE3("rdesd_fzz_step3", "Bill"),
    RDESD_FZZBZ_PAGE4("rdesd_fzz_step4", "Bill"),
    RDESD_FZZBZ_PAGE5("rdesd_fzz_step5", "Form"),
    RDESD_GXFZZBZ_PAGE1("rdesd_gxfzz_step1", "Bill"),
    RDESD_GXFZZBZ_PAGE2("rdesd_gxfzz_step2", "Bill"),
    RDESD_GXFZZBZ_PAGE3("rdesd_gxfzz_step3", "Bill"),
    RDESD_GXFZZBZ_PAGE4("rdesd_gxfzz_step4", "Bill"),
    RDESD_GXFZZBZ_PAGE5("rdesd_gxfzz_step5", "Form");

    private final String entity;
    private final String showType;

    DeclarePageType(String entity, String showType) {
        this.entity = entity;
        this.showType = showType;
    }

    public String getEntity() { return entity; }

    public String getShowType() { return showType; }
}
