/*
 * Checks the declaration-project form: picking research projects for its entry, confirming a
 * change of purpose, and keeping the back-links in each research project's sbxmxxs collection in
 * step with saves and deletes. setUp seeds six research projects and a saved declaration project 9
 * (S9) that holds project 5, with the link recorded on both sides. The projects and links helpers
 * read the form's entry and a research project's back-links as lists of ids.
 */
package kd.taxc.rdesd.formplugin.sbxmxx;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.View;

class DeclareProjectMessFormPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
        put("bos_org", 100L, "number", "ORG1", "name", "Org one");
        put("bos_org", 200L, "number", "ORG2", "name", "Org two");
        put("tctb_tax_main", 0L, "orgid", 100L, "istaxpayer", true);
        // Projects 1 and 2 are alike, and each of 3 to 6 differs in one way: 3 has status "A", 4
        // belongs to org 200, 5 sits in S9, and 6 is put on the form's own entry by the first
        // test; the picker offers only 1 and 2.
        for (long i = 1; i <= 6; i++) {
            put("bd_project", 500 + i, "number", "P" + i);
            put("rdesd_yfxmxx", i, "number", "Y" + i, "baseproject", 500 + i, "org", i == 4 ? 200L : 100L,
                    "sfkjjkc", "1", "status", i == 3 ? "A" : "C", "enable", "1");
        }
        // S9 and project 5 are saved with matching links on both sides, so the second test can see
        // the link to 9 disappear after S9 is deleted.
        DynamicObject s9 = put("rdesd_sbxmxx", 9L, "number", "S9", "org", 100L, "purpose", ",jjkc,", "enable", "1");
        s9.getDynamicObjectCollection("entryentity").addNew().set("yfxmxx", 5L);
        Store.save(s9);
        DynamicObject y5 = Store.find("rdesd_yfxmxx", 5L);
        y5.getDynamicObjectCollection("sbxmxxs").addNew().set("fbasedataid", 9L);
        Store.save(y5);
    }

    static List<Object> projects(View form) {
        return ids(form.getModel().getEntryEntity("entryentity"), "yfxmxx");
    }

    static List<Object> links(long yfxm) {
        return ids(Store.find("rdesd_yfxmxx", yfxm).getDynamicObjectCollection("sbxmxxs"), "fbasedataid");
    }

    @Test
    void pickProjectsAndChangePurpose() {
        View form = Host.open("rdesd_sbxmxx");
        assertEquals(100L, ((DynamicObject) form.getValue("org")).getPkValue());
        form.invokeOperation("xzxm");
        // With no purpose set, "xzxm" only reports an error and opens no picker.
        assertEquals("请先填写项目用途。", form.getErrors().get(0));

        form.setValue("purpose", ",jjkc,");
        form.getModel().createNewEntryRow("entryentity");
        form.setValue("yfxmxx", 6L, 0);
        form.invokeOperation("xzxm");
        View picker = form.lastChild();
        assertEquals("rdesd_yfxmxx", picker.getBillFormId());
        List<Object> offered = new ArrayList<>();
        for (DynamicObject r : picker.getListRows()) {
            offered.add(r.getPkValue());
        }
        assertEquals(Arrays.<Object>asList(1L, 2L), offered);
        // The picked ids are appended after the row already holding project 6, giving 6, 1, 2.
        picker.select(1L, 2L);
        picker.returnSelection();
        assertEquals(Arrays.<Object>asList(6L, 1L, 2L), projects(form));

        // Changing the purpose asks for confirmation: Cancel restores ",jjkc," and keeps all three
        // rows, while Yes clears the entry.
        form.setValue("purpose", ",gqrd,");
        form.answer(MessageBoxResult.Cancel);
        assertEquals(",jjkc,", form.getValue("purpose"));
        assertEquals(3, projects(form).size());
        form.setValue("purpose", ",gqrd,");
        form.answer(MessageBoxResult.Yes);
        assertTrue(projects(form).isEmpty());
    }

    @Test
    void saveRelinksTheProjects() {
        View form = Host.open("rdesd_sbxmxx");
        form.setValue("number", "S1");
        form.setValue("purpose", ",jjkc,");
        form.getModel().batchCreateNewEntryRow("entryentity", 2);
        form.setValue("yfxmxx", 1L, 0);
        form.setValue("yfxmxx", 2L, 1);
        // Saving links each entry project to the new bill's id and leaves project 5's link to S9
        // alone.
        assertTrue(form.invokeOperation("save").isSuccess());
        Object id = form.getModel().getDataEntity().getPkValue();
        assertEquals(Arrays.asList(id), links(1));
        assertEquals(Arrays.asList(id), links(2));
        assertEquals(Arrays.<Object>asList(9L), links(5));

        BillShowParameter s9 = new BillShowParameter();
        s9.setFormId("rdesd_sbxmxx");
        s9.setPkId(9L);
        assertTrue(Host.open(s9).invokeOperation("delete").isSuccess());
        assertNull(Store.find("rdesd_sbxmxx", 9L));
        // Deleting S9 has already emptied project 5's links; removing row 1 and saving again drops
        // project 2's link while keeping project 1's.
        form.getModel().deleteEntryRow("entryentity", 1);
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList(id), links(1));
        assertTrue(links(2).isEmpty());
        assertTrue(links(5).isEmpty());
    }
}
