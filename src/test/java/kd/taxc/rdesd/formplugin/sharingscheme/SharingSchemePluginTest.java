/*
 * Checks the sharing-scheme card page, which lists one card per scheme in the planentity grid and
 * shows the selected scheme's name, rules and orgs for editing. setUp seeds three taxpayer orgs,
 * four access rules and two saved schemes: S001 with rule 61 and org 100, and S002 with rule 62
 * and org 200. The tests cover search, adding and saving, duplicate checks on save, delete,
 * prompts about unsaved edits, and import and export. The cards and selected helpers read the
 * grid's card names and the index of its first selected row.
 */
package kd.taxc.rdesd.formplugin.sharingscheme;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Imports;
import standin.Meta;
import standin.Store;
import standin.View;

class SharingSchemePluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        for (long org : new long[]{100L, 200L, 201L}) {
            Fixture.taxpayerOrg(org, "O" + org, "Org " + org);
        }
        // Rules 61 and 63 point at the same access project 21 so that saving them together fails,
        // and 64 is the only private rule, which the import refuses.
        put("rdesd_accessconfig", 61L, "number", "R61", "ruletype", "public", "accessproject", 21L, "enable", "1");
        put("rdesd_accessconfig", 62L, "number", "R62", "ruletype", "public", "accessproject", 22L, "enable", "1");
        put("rdesd_accessconfig", 63L, "number", "R63", "ruletype", "public", "accessproject", 21L, "enable", "1");
        put("rdesd_accessconfig", 64L, "number", "R64", "ruletype", "private", "accessproject", 23L, "enable", "1");
        scheme(71L, "S001", "Scheme one", 61L, 100L);
        scheme(72L, "S002", "Plan two", 62L, 200L);
    }

    /**
     * Builds a saved scheme directly in the store with one rule row and one org row, already in
     * status "C" and enabled, without going through the page.
     */
    static void scheme(long id, String number, String name, long rule, long org) {
        DynamicObject s = Meta.newObject("rdesd_gq_sharing_scheme");
        s.set("id", id);
        s.set("number", number);
        s.set("name", name);
        s.set("status", "C");
        s.set("enable", "1");
        s.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
        s.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        Store.save(s);
    }

    static List<Object> cards(View page) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("planentity")) {
            out.add(row.get("carname"));
        }
        return out;
    }

    /**
     * Takes the first selected index, so it relies on the grid having at least one row selected.
     */
    static int selected(View page) {
        kd.bos.form.control.EntryGrid grid = page.getControl("planentity");
        return grid.getSelectRows()[0];
    }

    @Test
    void browseAndSearchSchemes() {
        View page = Host.open("rdesd_gq_sharing_card");
        assertEquals(Arrays.<Object>asList("Scheme one", "Plan two"), cards(page));
        assertEquals("Scheme one", page.getValue("name"));
        // Repeating the same keyword steps through the matches: row 0, then row 1 with its name
        // loaded, then a tip once the last match has been passed; a new keyword that only matches
        // the first card selects row 0.
        page.search("searchap", "S00");
        assertEquals(0, selected(page));
        page.search("searchap", "S00");
        assertEquals(1, selected(page));
        assertEquals("Plan two", page.getValue("name"));
        page.search("searchap", "S00");
        assertEquals("已搜索到最后一行。", page.getTips().get(0));
        page.search("searchap", "Scheme");
        assertEquals(0, selected(page));
    }

    /** A new card with the given name, rules and orgs, saved. */
    private static View addAndSave(View page, String name, long[] rules, long org) {
        // Saving the selected row here lets the later assert prove that editing the card's fields
        // does not move the grid selection.
        page.invokeOperation("schemeadd");
        int row = selected(page);
        page.setValue("name", name);
        // Rule row 0 is filled in directly; each further rule first needs a new ruleentity row.
        page.setValue("rule", rules[0], 0);
        for (int i = 1; i < rules.length; i++) {
            page.getModel().createNewEntryRow("ruleentity");
            page.setValue("rule", rules[i], i);
        }
        page.setValue("org", org, 0);
        assertEquals(row, selected(page));
        page.invokeOperation("save");
        return page;
    }

    @Test
    void addAndSaveScheme() {
        View page = Host.open("rdesd_gq_sharing_card");
        // The card saves with a generated non-empty number, status "C" and enable "1", and its
        // rule and org are stored as references.
        addAndSave(page, "Scheme three", new long[]{63L}, 201L);
        assertEquals("保存成功。", page.getSuccesses().get(0));
        assertEquals(3, cards(page).size());
        assertTrue(cards(page).contains("Scheme three"));
        DynamicObject saved = Store.all("rdesd_gq_sharing_scheme").get(2);
        assertEquals("Scheme three", saved.getString("name"));
        assertFalse(saved.getString("number").isEmpty());
        assertEquals("C", saved.getString("status"));
        assertEquals("1", saved.getString("enable"));
        assertEquals(63L, saved.getDynamicObjectCollection("ruleentity").get(0).getDynamicObject("rule").getPkValue());
        assertEquals(201L, saved.getDynamicObjectCollection("orgentity").get(0).getDynamicObject("org").getPkValue());
        // Org 202 is added because orgs 100, 200 and 201 already belong to saved schemes; the
        // fourth scheme must also get a number different from the third's.
        Fixture.taxpayerOrg(202L, "O202", "Org 202");
        addAndSave(page, "Scheme four", new long[]{62L}, 202L);
        assertEquals("[]", page.getErrors().toString());
        assertEquals(4, Store.all("rdesd_gq_sharing_scheme").size());
        assertNotEquals(saved.getString("number"), Store.all("rdesd_gq_sharing_scheme").get(3).getString("number"));

        page.setValue("name", "Edited");
        // With unsaved edits, "schemeadd" returns null and only shows a tip, so no card is added.
        assertTrue(page.invokeOperation("schemeadd") == null);
        assertEquals("检测到您有更改内容，请先保存后再新增共享方案。", page.getTips().get(0));
        assertEquals(4, cards(page).size());
    }

    @Test
    void saveRefusesDuplicateProjectOrSharedOrg() {
        View page = Host.open("rdesd_gq_sharing_card");
        // Rules 61 and 63 share project 21, so the error lists both rule numbers.
        addAndSave(page, "Twins", new long[]{61L, 63L}, 201L);
        assertEquals("保存失败，存在取数项目相同的取数规则：【R61,R63】  ", page.getErrors().get(0));
        // Replacing rule row 1 with 62 clears the project clash, but org 100 already belongs to
        // S001, so the second save is refused as well and the store still holds two schemes.
        page.setValue("rule", 62L, 1);
        page.setValue("org", 100L, 0);
        page.invokeOperation("save");
        assertEquals("保存失败：数据库中已存在组织【O100】已关联共享方案【S001】。", page.getErrors().get(1));
        assertEquals(2, Store.all("rdesd_gq_sharing_scheme").size());
    }

    @Test
    void deleteSelectsNeighbour() {
        scheme(73L, "S003", "Third", 63L, 201L);
        View page = Host.open("rdesd_gq_sharing_card");
        // Deleting the selected row 1 leaves the selection on index 1, which now shows Third;
        // deleting that last row moves the selection back to 0.
        page.selectRows("planentity", Collections.singletonList(1), Collections.singletonList(0));
        page.invokeOperation("schemedelete");
        assertEquals(Arrays.<Object>asList("Scheme one", "Third"), cards(page));
        assertEquals(1, selected(page));
        assertEquals("Third", page.getValue("name"));
        page.invokeOperation("schemedelete");
        assertEquals(Arrays.<Object>asList("Scheme one"), cards(page));
        assertEquals(0, selected(page));
        assertEquals(1, Store.all("rdesd_gq_sharing_scheme").size());
    }

    @Test
    void keepOrDiscardUnsavedEdits() {
        View page = Host.open("rdesd_gq_sharing_card");
        page.setValue("name", "Renamed");
        page.selectRows("planentity", Collections.singletonList(1), Collections.singletonList(0));
        // No keeps the current card with its unsaved name, while Yes moves to row 1, and the card
        // names show the rename was dropped.
        page.answer(MessageBoxResult.No);
        assertEquals(0, selected(page));
        assertEquals("Renamed", page.getValue("name"));

        page.selectRows("planentity", Collections.singletonList(1), Collections.singletonList(0));
        page.answer(MessageBoxResult.Yes);
        assertEquals(1, selected(page));
        assertEquals(Arrays.<Object>asList("Scheme one", "Plan two"), cards(page));

        page.setValue("name", "Renamed again");
        // Closing with unsaved edits is held back, itemClick returns false, and a confirmation is
        // shown; Yes then closes the page.
        assertFalse(page.itemClick("toolbarap", "bar_close"));
        assertEquals("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", page.lastConfirm().getMessage());
        page.answer(MessageBoxResult.Yes);
        assertTrue(page.isClosed());
    }

    /**
     * An import row that refers to its rule and org by number through nested maps, one row in each
     * entry; a null org gives a row with no org number.
     */
    private static Map<String, Object> row(String number, String name, String rule, String org) {
        Map<String, Object> r = new HashMap<>();
        r.put("number", number);
        r.put("name", name);
        r.put("ruleentity", Collections.singletonList(Collections.singletonMap("rule", Collections.singletonMap("number", rule))));
        r.put("orgentity", Collections.singletonList(Collections.singletonMap("org", Collections.singletonMap("number", org))));
        return r;
    }

    @Test
    void importAndExportSchemes() {
        View page = Host.open("rdesd_gq_sharing_card");
        page.itemClick("toolbarap", "importdata");
        View start = page.lastChild();
        assertEquals("rdesd_gq_sharing_scheme", start.getFormShowParameter().getCustomParam("BillFormId"));
        // Of the four rows only row 1 is accepted: row 2 uses org O100, which is already in S001,
        // row 3 uses private rule R64, and row 4 has no org number.
        ImportLogger log = Imports.run("rdesd_gq_sharing_scheme", Arrays.asList(
                row("S004", "Imported", "R63", "O201"),
                row("S005", "Stolen org", "R62", "O100"),
                row("S006", "Private", "R64", "O201"),
                row("S007", "No org", "R63", null)));
        start.close();
        assertEquals(Arrays.<Object>asList("Scheme one", "Plan two", "Imported"), cards(page));
        assertEquals(3, Store.all("rdesd_gq_sharing_scheme").size());
        assertEquals(Arrays.asList(1), log.getOkRows());
        assertEquals("数据库中已存在组织【O100】已关联共享方案【S001】", log.getMessage(2));
        assertEquals("只有可分配规则可以共享。", log.getMessage(3));
        assertEquals("共享组织编号不能为空。", log.getMessage(4));

        page.itemClick("toolbarap", "exportdata");
        // The export opens a list with the three schemes that exist after the import.
        assertEquals(3, page.lastChild().getListRows().size());
    }
}
