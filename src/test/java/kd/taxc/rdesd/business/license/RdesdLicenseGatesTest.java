/*
 * Checks the licence gates for a taxpayer org that the refusal message reports as not activated.
 * The two detail reports must cancel before opening, and the two wizards must show the refusal and
 * hide their buttons. The draft list must still open a new draft while the particularity check is
 * switched off.
 */
package kd.taxc.rdesd.business.license;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.taxc.rdesd.Fixture;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.constant.RdesdLicenceConstant;
import standin.Host;
import standin.Values;
import standin.View;

class RdesdLicenseGatesTest {
    /**
     * The refusal names the org as "Org one", the name seeded in setUp.
     */
    private static final String REFUSED = "组织Org one未激活税务云专业许可。";

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        Fixture.taxpayerOrg(100L, "ORG100", "Org one");
    }

    @Test
    void standAloneDetailReportsAreCancelledBeforeOpening() {
        for (String form : new String[]{"rdesd_fzz_mx_detail_rpt", "rdesd_fzz_gx_mx_detail_rpt"}) {
            View report = Host.open(form);
            assertTrue(report.isOpenCancelled(), form);
            assertEquals(REFUSED, report.getOpenCancelMessage(), form);
            // Besides the cancel flag and message, no report rows may have been loaded.
            assertTrue(report.getReportRows().isEmpty(), form);
        }
    }

    @Test
    void wizardsShowTheOrgRefusalAndHideTheStepButtons() {
        for (String form : new String[]{"rdesd_fzz_create", "rdesd_fzz_create_gx"}) {
            View wizard = Host.open(form);
            wizard.setValue("skssqq", Values.toDate("2023-01-01"));
            wizard.setValue("skssqz", Values.toDate("2023-12-31"));
            // The refusal is checked only after both period dates are set.
            assertTrue(wizard.getErrors().contains(REFUSED), form + wizard.getErrors());
            for (String key : FzzConst.ALL_BOTTOM_BAR_BTNS) {
                assertEquals(Boolean.FALSE, wizard.getVisible(key), form + " " + key);
            }
            // Edit, recalc and save must be hidden as well as the shared bottom-bar buttons, and
            // no step form may have been shown.
            for (String key : Arrays.asList("edit", "recalc", "save")) {
                assertEquals(Boolean.FALSE, wizard.getVisible(key), form + " " + key);
            }
            assertTrue(wizard.getShownForms().isEmpty(), form);
        }
    }

    @Test
    void switchedOffParticularityCheckLetsTheDraftListThroughWithoutAsking() {
        // Checked first, so a switched-on flag fails here rather than in the checks below.
        assertFalse(RdesdLicenceConstant.IS_OPEN_PARTICULARITY_LICENSE_CHECK);
        View list = Host.list("rdesd_draft_main");
        assertTrue(list.invokeOperation("new").isSuccess());
        assertTrue(list.getErrors().isEmpty(), list.getErrors().toString());
        // The "new" operation must open rdesd_fzz_create as the first form shown.
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("rdesd_fzz_create", shown.getFormId());
    }
}
