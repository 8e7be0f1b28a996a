/*
 * Tests the sharing bill rdesd_rule_sharing opened for org 100. It covers adding named plans
 * shared to child orgs, choosing rules in the rdesd_select_rule dialog, and the save checks on
 * duplicate plan names and empty rule lists. setUp seeds org 100 with children 200 and 201, a
 * separate org 300, and rules of three kinds. Only 401 and 411 are enabled public rules of org
 * 100. addPlan runs addplan, names the plan and picks both child orgs.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.View;

class SharingEditPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        put("bos_org", 100L, "number", "O100", "name", "Group", "enable", "1");
        put("bos_org", 200L, "number", "O200", "name", "East", "enable", "1", "parent", 100L);
        put("bos_org", 201L, "number", "O201", "name", "West", "enable", "1", "parent", 100L);
        put("bos_org", 300L, "number", "O300", "name", "Other", "enable", "1");
        // 402 is private, 403 belongs to org 300 and 421 is disabled, so none of them is offered
        // in the select dialog.
        put("rdesd_rule_fygjlx", 401L, "number", "G1", "org", 100L, "ruletype", "public", "enable", true);
        put("rdesd_rule_fygjlx", 402L, "number", "G2", "org", 100L, "ruletype", "private", "enable", true);
        put("rdesd_rule_fygjlx", 403L, "number", "G3", "org", 300L, "ruletype", "public", "enable", true);
        put("rdesd_rule_fyftgz", 411L, "number", "F1", "org", 100L, "ruletype", "public", "enable", true);
        put("rdesd_rule_gxfygj", 421L, "number", "X1", "org", 100L, "ruletype", "public", "enable", false);
    }

    /** A plan of the given name shared to East and West. */
    static void addPlan(View bill, String name) {
        bill.invokeOperation("addplan");
        bill.setValue("planname", name);
        bill.click("label_addorg");
        View orgs = bill.lastChild();
        // The org picker lists 100 and its children but not the unrelated 300.
        assertEquals(Arrays.<Object>asList(100L, 200L, 201L), ids(orgs.getListRows()));
        orgs.select(200L, 201L);
        orgs.returnSelection();
    }

    @Test
    void maintainSharingPlans() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("rdesd_rule_sharing");
        p.setCustomParam("orgid", "100");
        View bill = Host.open(p);
        addPlan(bill, "Plan A");
        assertEquals(Arrays.<Object>asList(200L, 201L), ids(bill.getModel().getEntryEntity("orgentity"), "orgid"));

        bill.invokeOperation("editrule");
        View select = bill.lastChild();
        assertEquals("rdesd_select_rule", select.getFormId());
        BillList collect = select.getControl("fygjlxlist");
        BillList allocate = select.getControl("fyftgzlist");
        assertEquals(Arrays.<Object>asList(401L), ids(collect.getRows()));
        assertEquals(Arrays.<Object>asList(), ids(((BillList) select.getControl("gxgjlxlist")).getRows()));
        // OK with no rule selected is refused with an error.
        select.click("btnok");
        assertEquals("请选择至少一条规则。", select.getErrors().get(0));
        collect.putSelectedRows(new Object[]{401L});
        allocate.putSelectedRows(new Object[]{411L});
        select.click("btnok");
        assertTrue(select.isClosed());
        // Both picked rules are added to ruleentity, and the bill's own fygjlxlist then shows 401.
        List<DynamicObject> rules = bill.getModel().getEntryEntity("ruleentity");
        assertEquals(2, rules.size());
        assertTrue(ids(rules, "ruleid").containsAll(Arrays.<Object>asList(401L, 411L)));
        assertEquals(Arrays.<Object>asList(401L), ids(((BillList) bill.getControl("fygjlxlist")).getRows()));

        // A second plan reusing the name Plan A blocks save. After it is renamed Plan B, save
        // still fails because that plan has no rules.
        addPlan(bill, "Plan A");
        assertNull(bill.invokeOperation("save"));
        assertEquals("方案名称（Plan A）重复，请设置不同的方案名称。", bill.getErrors().get(0));
        bill.setValue("planname", "Plan B");
        bill.invokeOperation("save");
        assertEquals("方案（Plan B）配置有误，共享规则为空，请至少选择一条共享规则。", bill.getErrors().get(1));

        // Choosing 411 for Plan B lets the save succeed. The saved record belongs to org 100 and
        // keeps Plan A and Plan B in order, with Plan B holding only 411.
        bill.invokeOperation("editrule");
        View second = bill.lastChild();
        ((BillList) second.getControl("fyftgzlist")).putSelectedRows(new Object[]{411L});
        second.click("btnok");
        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.all("rdesd_rule_sharing").get(0);
        assertEquals(100L, saved.getDynamicObject("org").getPkValue());
        assertEquals(Arrays.<Object>asList("Plan A", "Plan B"), ids(saved.getDynamicObjectCollection("planentity"), "name"));
        assertEquals(Arrays.<Object>asList(411L),
                ids(saved.getDynamicObjectCollection("planentity").get(1).getDynamicObjectCollection("ruleentity"), "ruleid"));
    }
}
