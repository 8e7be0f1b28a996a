package kd.taxc.rdesd.business.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.constant.RdesdLicenceConstant;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.Values;
import standin.View;

class RdesdLicenseGatesTest {
    private static final String REFUSED = "组织Org one未激活税务云专业许可。";

    @BeforeEach
    void setUp() {
        Store.clear();
        Host.clear();
        RequestContext ctx = RequestContext.getOrCreate();
        ctx.setCurrUserId(1L);
        ctx.setOrgId(100L);
        ctx.setUserName("u1");
        put("bos_org", 100L, "number", "ORG100", "name", "Org one");
        put("bastax_taxorg", 100L, "number", "ORG100", "name", "Org one", "istaxpayer", true);
        put("tctb_tax_main", 0L, "orgid", 100L, "istaxpayer", true);
    }

    private static void put(String entity, long id, Object... kv) {
        DynamicObject o = Meta.newObject(entity);
        if (id != 0) {
            o.set("id", id);
        }
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        Store.save(o);
    }

    @Test
    void standAloneDetailReportsAreCancelledBeforeOpening() {
        for (String form : new String[]{"rdesd_fzz_mx_detail_rpt", "rdesd_fzz_gx_mx_detail_rpt"}) {
            View report = Host.open(form);
            assertTrue(report.isOpenCancelled(), form);
            assertEquals(REFUSED, report.getOpenCancelMessage(), form);
            assertTrue(report.getReportRows().isEmpty(), form);
        }
    }

    @Test
    void wizardsShowTheOrgRefusalAndHideTheStepButtons() {
        put("bdtaxr_template_main", 1736976294517899264L, "templatetype", "hnte_fzzhz", "model", 1532683517396254720L);
        for (String form : new String[]{"rdesd_fzz_create", "rdesd_fzz_create_gx"}) {
            View wizard = Host.open(form);
            wizard.setValue("skssqq", Values.toDate("2023-01-01"));
            wizard.setValue("skssqz", Values.toDate("2023-12-31"));
            assertTrue(wizard.getErrors().contains(REFUSED), form + wizard.getErrors());
            for (String key : FzzConst.ALL_BOTTOM_BAR_BTNS) {
                assertEquals(Boolean.FALSE, wizard.getVisible(key), form + " " + key);
            }
            for (String key : Arrays.asList("edit", "recalc", "save")) {
                assertEquals(Boolean.FALSE, wizard.getVisible(key), form + " " + key);
            }
            assertTrue(wizard.getShownForms().isEmpty(), form);
        }
    }

    @Test
    void switchedOffParticularityCheckLetsTheDraftListThroughWithoutAsking() {
        assertFalse(RdesdLicenceConstant.IS_OPEN_PARTICULARITY_LICENSE_CHECK);
        View list = Host.list("rdesd_draft_main");
        assertTrue(list.invokeOperation("new").isSuccess());
        assertTrue(list.getErrors().isEmpty(), list.getErrors().toString());
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("rdesd_fzz_create", shown.getFormId());
    }
}
