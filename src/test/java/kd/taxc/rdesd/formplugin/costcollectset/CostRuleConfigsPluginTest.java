/*
 * Checks the page rdesd_rule_config. It shows rdesd_rule_fygjlx cards in the yfgj_ entry and
 * rdesd_rule_fyftgz cards in the ft_ entry for the org focused in a tree, filtered by the ruletype
 * custom parameter. setUp builds an org tree with root 100 and children 200, 201 and 202, each
 * also a taxpayer tax org. Most of the seeded rules belong to org 100. The helpers open the page
 * for a rule type, read one column of a tab's card entry, and return the tree's focused node id.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.View;

class CostRuleConfigsPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        org(100L, "Alpha Group", null);
        org(200L, "Alpha East", 100L);
        org(201L, "Beta", 100L);
        org(202L, "Alpha West", 100L);
        put("rdesd_rule_fygjlx", 301L, "number", "G1", "name", "Wages", "org", 100L, "ruletype", "private", "enable", true);
        put("rdesd_rule_fygjlx", 302L, "number", "G2", "name", "Rent", "org", 100L, "ruletype", "private", "enable", false);
        put("rdesd_rule_fygjlx", 303L, "number", "G3", "name", "Shared", "org", 100L, "ruletype", "public", "enable", true);
        put("rdesd_rule_fygjlx", 304L, "number", "G4", "name", "East", "org", 200L, "ruletype", "private", "enable", true);
        put("rdesd_rule_fyftgz", 311L, "number", "F1", "name", "By hours", "org", 100L, "ruletype", "private",
                "enable", true, "purpose", "jjkc,gqrd");
        put("rdesd_rule_fyftgz", 312L, "number", "F2", "name", "By staff", "org", 100L, "ruletype", "private",
                "enable", true, "purpose", "gqrd");
    }

    /**
     * Each org is stored twice: as a bos_org with its parent, and as a taxpayer bastax_taxorg with
     * the same id and name.
     */
    static void org(long id, String name, Long parent) {
        put("bos_org", id, "number", "O" + id, "name", name, "parent", parent);
        put("bastax_taxorg", id, "number", "O" + id, "name", name, "istaxpayer", true);
    }

    static View open(String ruleType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rdesd_rule_config");
        p.setCustomParam("ruletype", ruleType);
        return Host.open(p);
    }

    /**
     * Reads the column prefix+field from the entry prefix+entity, for example yfgj_name from
     * yfgj_entity.
     */
    static List<Object> cards(View view, String prefix, String field) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(prefix + "entity")) {
            out.add(row.get(prefix + field));
        }
        return out;
    }

    static String focus(View view) {
        return ((TreeView) view.getControl("treeviewap")).getFocusNodeId();
    }

    @Test
    void orgTreeShowsRuleCardsAndSearchSteps() {
        View page = open("private");
        assertEquals("100", focus(page));
        // Private cards for org 100 include the disabled Rent, but not the public Shared or org
        // 200's East.
        assertEquals(Arrays.<Object>asList("Wages", "Rent"), cards(page, "yfgj_", "name"));
        page.tabSelected("tabap", "ft_tab");
        // The purpose values jjkc,gqrd and gqrd are shown as text labels, with the two labels of
        // the first joined.
        assertEquals(Arrays.<Object>asList("加计扣除、高新认定", "高新认定"), cards(page, "ft_", "purpose"));
        // Org 200 has no ft_ rules, and switching back to the yfgj_ tab shows only East.
        page.treeNodeClick("treeviewap", "200");
        assertEquals(Arrays.<Object>asList(), cards(page, "ft_", "name"));
        page.tabSelected("tabap", "yfgj_tab");
        assertEquals(Arrays.<Object>asList("East"), cards(page, "yfgj_", "name"));
        assertEquals(Arrays.<Object>asList("Shared"), cards(open("public"), "yfgj_", "name"));

        // The search alpha matches Alpha Group (100), Alpha East (200) and Alpha West (202)
        // regardless of case, and skips Beta. searchnext and searchbefore step through these
        // matches, refocusing the tree and reloading the cards.
        page.search("entitysearchap", "alpha");
        assertEquals("100", focus(page));
        page.click("searchnext");
        assertEquals("200", focus(page));
        assertEquals(Arrays.<Object>asList("East"), cards(page, "yfgj_", "name"));
        page.click("searchnext");
        assertEquals("202", focus(page));
        page.click("searchbefore");
        page.click("searchbefore");
        assertEquals("100", focus(page));
        assertEquals(Arrays.<Object>asList("Wages", "Rent"), cards(page, "yfgj_", "name"));
    }

    @Test
    void openOrCreateRuleFromCard() {
        // On the public page a new rule opens for the focused org 100. Clicking card row 0 opens
        // rule 303 with the (共享) caption suffix and the org id as a parameter.
        View page = open("public");
        addOpens(page, "rdesd_rule_fygjlx", 100L);
        page.entryRowClick("yfgj_entity", 0);
        View rule = page.lastChild();
        assertEquals("rdesd_rule_fygjlx", rule.getFormId());
        assertEquals(303L, rule.getModel().getDataEntity().getPkValue());
        assertEquals("rdesd_rule_fygjlx(共享)", rule.getFormShowParameter().getCaption());
        assertEquals("100", rule.getFormShowParameter().getCustomParam("orgid"));

        // After org 201 and the ft_ tab are selected, the new rule opens as rdesd_rule_fyftgz for
        // 201, and the tree focus stays on 201.
        page.treeNodeClick("treeviewap", "201");
        page.tabSelected("tabap", "ft_tab");
        addOpens(page, "rdesd_rule_fyftgz", 201L);
        assertEquals("201", focus(page));
    }

    /** Adds a shared rule from the current tab: the bill of that tab opens for the org. */
    static void addOpens(View page, String formId, long org) {
        // The new rule is requested through the addnewrule custom event. The created bill is
        // checked for form id, org and public rule type, then closed.
        page.customEvent("addnewrule", "addnewrule", "");
        View created = page.lastChild();
        assertEquals(formId, created.getFormId());
        assertEquals(org, ((DynamicObject) created.getValue("org")).getPkValue());
        assertEquals("public", created.getValue("ruletype"));
        created.close();
    }
}
