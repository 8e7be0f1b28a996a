/*
 * Drives the development project form rdesd_yfxmxx through Host.open and checks what its plugin
 * does: the default tax org, the filters of the org and baseproject pickers, whether hzf must be
 * filled in, and linking intellectual-property records through the xzzscq operation. setUp resets
 * the Fixture and seeds three orgs. Only orgs 100 and 200 get a tctb_tax_main row marked as
 * taxpayer, so every org-related assertion sees just those two. Each test seeds its own bd_project
 * or tdm_high_tech_ipr rows with put before it opens the form.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.View;

class DevelopProjectMessFormPluginTest {

    @BeforeEach
    void setUp() {
        // Org 300, passed to the reset here, has no tctb_tax_main row, and the default-org
        // assertion in newProjectDefaultsAndPickers depends on that.
        Fixture.reset(1L, 300L, "u1");
        put("bos_org", 100L, "number", "ORG1", "name", "Org one");
        put("bos_org", 200L, "number", "ORG2", "name", "Org two");
        put("bos_org", 300L, "number", "ORG3", "name", "Not a taxpayer");
        put("tctb_tax_main", 0L, "orgid", 100L, "istaxpayer", true);
        put("tctb_tax_main", 0L, "orgid", 200L, "istaxpayer", true);
    }

    @Test
    void newProjectDefaultsAndPickers() {
        put("bd_project", 501L, "number", "P1", "createorg", 100L);
        put("bd_project", 502L, "number", "P2", "createorg", 200L);
        // P3 has no createorg, yet the baseproject picker offers it both for org 100 and for org
        // 200. A project with no creating org therefore appears for either taxpayer org.
        put("bd_project", 503L, "number", "P3");
        View form = Host.open("rdesd_yfxmxx");
        // the login org is no taxpayer, so the first permitted taxpayer org is taken
        assertEquals(100L, ((DynamicObject) form.getValue("org")).getPkValue());

        BeforeF7SelectEvent orgPick = form.f7("org");
        // The org picker offers only the two taxpayer orgs, so 300 is left out.
        assertEquals(java.util.Arrays.<Object>asList(100L, 200L), ids(form.f7Rows(orgPick)));
        assertEquals(java.util.Arrays.<Object>asList(501L, 503L), ids(form.f7Rows(form.f7("baseproject"))));
        form.setValue("org", 200L);
        assertEquals(java.util.Arrays.<Object>asList(502L, 503L), ids(form.f7Rows(form.f7("baseproject"))));

        // With the org cleared, the baseproject picker is cancelled, and the first error asks for
        // the tax org to be filled in first.
        form.setValue("org", null);
        assertTrue(form.f7("baseproject").isCancel());
        assertEquals("请先填写税务组织。", form.getErrors().get(0));

        FieldEdit hzf = form.getControl("hzf");
        // hzf is required only while xmle is hzyf. The third setValue checks that switching back
        // to zzyf removes the requirement again.
        form.setValue("xmle", "zzyf");
        assertFalse(hzf.isMustInput());
        form.setValue("xmle", "hzyf");
        assertTrue(hzf.isMustInput());
        form.setValue("xmle", "zzyf");
        assertFalse(hzf.isMustInput());

        // Once the context org is itself a taxpayer (200), a newly opened form defaults to it
        // rather than to the first permitted org.
        RequestContext.get().setOrgId(200L);
        assertEquals(200L, ((DynamicObject) Host.open("rdesd_yfxmxx").getValue("org")).getPkValue());
    }

    @Test
    void linkIprsThroughThePicker() {
        RequestContext.get().setOrgId(100L);
        // IPRs 11 to 15 each differ in one value. 13 is invalid, 14 is already linked to project
        // 9, and 15 belongs to org 200. 11 and 12 are valid, unlinked rows of org 100.
        for (long id = 11; id <= 15; id++) {
            put("tdm_high_tech_ipr", id, "number", "IPR" + id, "taxorg", id == 15 ? 200L : 100L,
                    "isvalidipr", id == 13 ? "0" : "1", "yfxmxx", id == 14 ? 9L : 0L);
        }
        put("tdm_high_tech_ipr", 16L, "number", "IPR16", "taxorg", 100L, "isvalidipr", "1", "yfxmxx", 0L);
        View form = Host.open("rdesd_yfxmxx");
        form.getModel().batchCreateNewEntryRow("entryentity", 1);
        // Row 0 already holds IPR 11, and the picker below leaves it out together with 13, 14 and
        // 15.
        form.setValue("gxzscq", 11L, 0);

        assertTrue(form.invokeOperation("xzzscq").isSuccess());
        View picker = form.lastChild();
        assertEquals("tdm_high_tech_ipr", picker.getBillFormId());
        // Only 12 and 16 are listed: they are valid, have yfxmxx 0, belong to context org 100 and
        // are not yet in the entry.
        assertEquals(java.util.Arrays.<Object>asList(12L, 16L), ids(picker.getListRows()));
        picker.select(12L, 16L);
        picker.returnSelection();

        List<Object> linked = new ArrayList<>();
        for (DynamicObject row : form.getModel().getEntryEntity("entryentity")) {
            linked.add(row.getDynamicObject("gxzscq").getPkValue());
        }
        // The picked IPRs are added after the row that already existed, so the entry reads 11, 12,
        // 16.
        assertEquals(java.util.Arrays.<Object>asList(11L, 12L, 16L), linked);
    }
}
