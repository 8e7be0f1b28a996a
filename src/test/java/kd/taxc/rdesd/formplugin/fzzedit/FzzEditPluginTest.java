/*
 * Opens the rdesd_fzz_create wizard through Host and checks how it fills org, version and draft
 * number, how it reports the licence error, and how a data lock guards editing. setUp makes orgs
 * 100 and 200 taxpayer orgs; tests store drafts before opening so the wizard can find them by org
 * and period. Users are switched through RequestContext between clicks, so the user in effect is
 * whichever was set last, and the order of context changes and clicks matters in the lock test.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class FzzEditPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        Fixture.taxpayerOrg(100L, "ORG100", "Org one");
        Fixture.taxpayerOrg(200L, "ORG200", "Org two");
    }

    @Test
    void openPreparesDraftAndStopsAtLicence() {
        // This draft belongs to org 200 only, so opening with the default org 100 gives a fresh
        // number rather than D-2023.
        put("rdesd_draft_main", 0L, "billno", "D-2023", "taxorg", 200L, "startdate", Values.toDate("2023-01-01"),
                "enddate", Values.toDate("2023-12-31"), "version", "hsqj", "billstatus", "A");
        View wizard = Host.open("rdesd_fzz_create");
        assertEquals(100L, ((DynamicObject) wizard.getValue("orgid")).getPkValue());
        assertEquals("hsqj", wizard.getValue("version"));
        String fresh = (String) wizard.getValue("draftnumber");
        assertTrue(fresh.startsWith("RDESD_DRAFT_MAIN-"), fresh);
        // The licence check fails for org 100, so no step form is shown.
        assertTrue(wizard.getErrors().contains("组织Org one未激活税务云专业许可。"), wizard.getErrors().toString());
        assertTrue(wizard.getShownForms().isEmpty());

        // A period ending after nine months switches version to dsyj; a full-year period switches
        // it back to hsqj.
        wizard.setValue("skssqq", Values.toDate("2023-01-01"));
        wizard.setValue("skssqz", Values.toDate("2023-09-30"));
        assertEquals("dsyj", wizard.getValue("version"));
        // With org 200 and the full year, the stored draft's number D-2023 replaces the fresh one.
        wizard.setValue("orgid", 200L);
        wizard.setValue("skssqz", Values.toDate("2023-12-31"));
        assertEquals("hsqj", wizard.getValue("version"));
        assertEquals("D-2023", wizard.getValue("draftnumber"));

        // A half-year period fits neither version and is rejected with an error.
        wizard.setValue("skssqz", Values.toDate("2023-06-30"));
        assertTrue(wizard.getErrors().contains("税款所属期起、税款所属期止不满足报表期限要求，请修改。"));
    }

    @Test
    void openFromDraftHyperlink() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rdesd_fzz_create");
        // The custom params arrive as strings, the org id included, and the wizard fills org,
        // version and draft number from them.
        Map<String, Object> params = new HashMap<>();
        params.put("isHyperLinkClick", "Y");
        params.put("orgid", "200");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-09-30");
        p.setCustomParams(params);
        put("rdesd_draft_main", 0L, "billno", "D-Q3", "taxorg", 200L, "startdate", Values.toDate("2023-01-01"),
                "enddate", Values.toDate("2023-09-30"), "version", "dsyj", "billstatus", "A");
        View wizard = Host.open(p);
        assertEquals(200L, ((DynamicObject) wizard.getValue("orgid")).getPkValue());
        assertEquals("dsyj", wizard.getValue("version"));
        assertEquals("D-Q3", wizard.getValue("draftnumber"));
        assertTrue(wizard.getErrors().contains("组织Org two未激活税务云专业许可。"), wizard.getErrors().toString());
    }

    /**
     * Sets the user before opening, so the wizard and any lock it takes run as that user, then
     * fixes the period to the full year, which matches the D-2023 draft of org 100.
     */
    static View wizardFor2023(long user, String name) {
        RequestContext.get().setCurrUserId(user);
        RequestContext.get().setUserName(name);
        View wizard = Host.open("rdesd_fzz_create");
        wizard.setValue("skssqq", Values.toDate("2023-01-01"));
        wizard.setValue("skssqz", Values.toDate("2023-12-31"));
        return wizard;
    }

    @Test
    void editAndCancelEditUnderTheEditLock() {
        put("bos_user", 1L, "name", "u1");
        put("bos_user", 2L, "name", "u2");
        long draft = put("rdesd_draft_main", 0L, "billno", "D-2023", "taxorg", 100L, "startdate", Values.toDate("2023-01-01"),
                "enddate", Values.toDate("2023-12-31"), "version", "hsqj", "billstatus", "A").getLong("id");
        View first = wizardFor2023(1L, "u1");
        assertEquals("D-2023", first.getValue("draftnumber"));
        // Editing adds one bos_datalock row keyed by the draft id as a string and sets the page
        // status to EDIT.
        first.itemClick("toolbarap", "edit", "edit");
        assertEquals("EDIT", first.getPageCache().get("OperationStatus"));
        assertEquals(1, Store.all("bos_datalock").size());
        assertEquals(String.valueOf(draft), Store.all("bos_datalock").get(0).getString("objectid"));

        View second = wizardFor2023(2L, "u2");
        // A second user's edit is refused: itemClick returns null, the tip names the lock holder
        // u1, and the status stays unset.
        assertEquals(null, second.itemClick("toolbarap", "edit", "edit"));
        assertTrue(second.getTips().contains("u1正在编辑该记录，请稍后再试或联系系统管理员。"), second.getAllMessages().toString());
        assertEquals(null, second.getPageCache().get("OperationStatus"));

        // Switching back to user 1 makes the cancel run as the lock holder; it then releases the
        // lock and sets VIEW.
        RequestContext.get().setCurrUserId(1L);
        first.itemClick("toolbarap", "cancel_edit", "cancel_edit");
        assertEquals("VIEW", first.getPageCache().get("OperationStatus"));
        assertTrue(Store.all("bos_datalock").isEmpty());

        // With the lock gone, user 2's edit now succeeds.
        RequestContext.get().setCurrUserId(2L);
        second.itemClick("toolbarap", "edit", "edit");
        assertEquals("EDIT", second.getPageCache().get("OperationStatus"));
    }

    @Test
    void workflowTaskOpensTheDraftInTheWizard() {
        // A draft in status B, opened as a bill, opens the wizard as its child, filled from the
        // draft and flagged in checkisopenbyworkflow.
        long draft = put("rdesd_draft_main", 0L, "billno", "D-Q3", "taxorg", 200L, "startdate", Values.toDate("2023-01-01"),
                "enddate", Values.toDate("2023-09-30"), "version", "dsyj", "billstatus", "B").getLong("id");
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("rdesd_draft_main");
        p.setPkId(draft);
        View task = Host.open(p);
        View wizard = task.lastChild();
        assertEquals("rdesd_fzz_create", wizard.getFormId());
        assertEquals(200L, ((DynamicObject) wizard.getValue("orgid")).getPkValue());
        assertEquals("D-Q3", wizard.getValue("draftnumber"));
        assertEquals(Boolean.TRUE, wizard.getValue("checkisopenbyworkflow"));
    }
}
