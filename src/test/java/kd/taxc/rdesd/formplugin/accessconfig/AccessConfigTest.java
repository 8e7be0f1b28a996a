/*
 * Tests the access-rule bill rdesd_accessconfig and its list. It covers the default org filter and
 * creating private or public rules from toolbar items. It also covers editing detail rows, the row
 * filter and advanced-setting dialogs, the save and enable checks against duplicate private rules,
 * and assigning public rules to sharing schemes. setUp seeds two taxpayer orgs, peek rules 11 and
 * 12, and three access projects, of which 23 is disabled. It also seeds two custom data sources
 * with one amount field each: source 31 is linked to rule 11 and source 32 to rule 12. The helpers
 * build rules, read primary keys and create bills, so each test only asserts outcomes.
 */
package kd.taxc.rdesd.formplugin.accessconfig;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.View;

class AccessConfigTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 300L, "u1");
        for (long org : new long[]{100L, 200L}) {
            Fixture.taxpayerOrg(org, "ORG" + org, "Org " + org);
        }
        put("tctb_datasource_peek_rule", 11L, "billno", "RULE-RND-PT");
        put("tctb_datasource_peek_rule", 12L, "billno", "RULE-HNTE-PT");
        put("tctb_accessproject", 21L, "name", "Wages", "enable", "1", "reporttype", "yfjjyhmxb",
                "startdate", new GregorianCalendar(2020, 0, 1).getTime());
        put("tctb_accessproject", 22L, "name", "Hi-tech", "enable", "1", "reporttype", "gxyhmxb",
                "startdate", new GregorianCalendar(2020, 0, 1).getTime());
        put("tctb_accessproject", 23L, "name", "Old", "enable", "0", "reporttype", "yfjjyhmxb",
                "startdate", new GregorianCalendar(2020, 0, 1).getTime());
        // Built with Meta.newObject so it can carry an entryentity row. Field 41 has accesslogic
        // ,vatrate, which fills the advanced-config columns once 41 is chosen as the amount field.
        DynamicObject voucher = Meta.newObject("tctb_custom_datasource");
        voucher.set("id", 31L);
        voucher.set("name", "tdm_recording_voucher_new");
        voucher.set("ischild", "true");
        voucher.set("peekrule", Arrays.asList(11L));
        DynamicObject field = voucher.getDynamicObjectCollection("entryentity").addNew();
        field.set("id", 41L);
        field.set("accesslogic", ",vatrate");
        Store.save(voucher);
        put("tctb_custom_datasource", 32L, "name", "gl_balance", "peekrule", Arrays.asList(12L));
        put("tctb_datasource_field", 41L, "tableid", 31L, "isamount", true, "fieldname", "debit");
        put("tctb_datasource_field", 42L, "tableid", 32L, "isamount", true, "fieldname", "endlocal");
    }

    /**
     * Stores a rule numbered R plus its id. ruletype is private or public, and enable is the
     * string 1 or 0.
     */
    static DynamicObject rule(long id, String ruletype, long org, long project, String enable) {
        return put("rdesd_accessconfig", id, "number", "R" + id, "ruletype", ruletype, "org", org,
                "accessproject", project, "enable", enable);
    }

    /**
     * Returns the primary key of a DynamicObject value, or null when the field is empty, so
     * assertions can compare plain ids.
     */
    static Object pk(Object v) {
        return v == null ? null : ((DynamicObject) v).getPkValue();
    }

    /**
     * Returns the default value of the org.name filter column, or null if the list has no such
     * column.
     */
    static String orgDefault(View list) {
        for (FilterColumn c : list.getFilterColumns()) {
            if ("org.name".equals(c.getFieldName())) {
                return c.getDefaultValue();
            }
        }
        return null;
    }

    @Test
    void listDefaultsOrgFilter() {
        // The default is 100 at first and becomes 200 once the request context org is switched.
        assertEquals("100", orgDefault(Host.list("rdesd_accessconfig")));
        RequestContext.get().setOrgId(200L);
        assertEquals("200", orgDefault(Host.list("rdesd_accessconfig")));
    }

    /** A new rule from the self-use or shared toolbar item gets org, rule type and applicable rule. */
    private View newRule(View list, String item, Long filterOrg) {
        // itemClick must report true before the new bill is shown. A non-null filterOrg set on the
        // list's org.id filter becomes the new rule's org; without one, the shared rule gets org
        // 100.
        assertTrue(list.itemClick("toolbarap", item));
        if (filterOrg != null) {
            list.getControlFilters().setFilter("org.id", filterOrg);
        }
        return list.showBill(null);
    }

    @Test
    void newSelfUseOrSharedRule() {
        View list = Host.list("rdesd_accessconfig");
        View own = newRule(list, "tblpriuse", 200L);
        assertEquals(200L, pk(own.getValue("org")));
        assertEquals("private", own.getValue("ruletype"));
        assertEquals("private", own.getFormShowParameter().getCustomParam("ruletype"));
        // The rule type reaches the bill as a custom parameter, and ruleType is not left in the
        // list's page cache.
        assertNull(list.getPageCache().get("ruleType"));
        own.setValue("reporttype", "yfjjyhmxb");
        // Report type yfjjyhmxb fills applicablerule with peek rule 11, and gxyhmxb fills it with
        // 12.
        assertEquals(11L, pk(own.getValue("applicablerule")));

        View shared = newRule(Host.list("rdesd_accessconfig"), "tblshare", null);
        assertEquals(100L, pk(shared.getValue("org")));
        assertEquals("public", shared.getValue("ruletype"));
        shared.setValue("reporttype", "gxyhmxb");
        assertEquals(12L, pk(shared.getValue("applicablerule")));
    }

    /**
     * Builds a private rule for org 200 with one detail row using source 31 and amount field 41.
     */
    private View ruleWithRow() {
        View bill = newRule(Host.list("rdesd_accessconfig"), "tblpriuse", 200L);
        bill.setValue("reporttype", "yfjjyhmxb");
        bill.invokeOperation("newentry");
        bill.entryRowClick("entryentity", 0);
        bill.setValue("table", 31L, 0);
        bill.setValue("amountfield", 41L, 0);
        return bill;
    }

    @Test
    void editRuleRows() {
        View bill = newRule(Host.list("rdesd_accessconfig"), "tblpriuse", 200L);
        // Until a report type is chosen, the access-project picker is cancelled with a tip.
        // Afterwards it offers only enabled projects of that type, so 23 (disabled) and 22 (other
        // type) are left out.
        assertTrue(bill.f7("accessproject").isCancel());
        assertEquals("请先选择报表类型。", bill.getTips().get(0));
        assertEquals(Arrays.<Object>asList(100L, 200L), ids(bill.f7Rows(bill.f7("org"))));
        bill.setValue("reporttype", "yfjjyhmxb");
        assertEquals(Arrays.<Object>asList(21L), ids(bill.f7Rows(bill.f7("accessproject"))));
        bill.setValue("accessproject", 21L);
        bill.invokeOperation("newentry");
        // Only source 31 is offered, because it is linked to peek rule 11, which yfjjyhmxb
        // selected.
        assertEquals(Arrays.<Object>asList(31L), ids(bill.f7Rows(bill.f7("table", 0))));
        bill.setValue("table", 31L, 0);
        // The amount-field picker offers only fields of the chosen table, and 41 belongs to 31.
        assertEquals(Arrays.<Object>asList(41L), ids(bill.f7Rows(bill.f7("amountfield", 0))));
        bill.setValue("amountfield", 41L, 0);
        // Field 41's accesslogic ,vatrate fills advancedconfjson with vatrate and advancedconf
        // with its label.
        assertEquals("vatrate", bill.getModel().getValue("advancedconfjson", 0));
        assertEquals("增值税税率", bill.getModel().getValue("advancedconf", 0));
        bill.setValue("table", 32L, 0);
        // Changing the table clears the amount field chosen for the previous table.
        assertNull(bill.getModel().getValue("amountfield", 0));
        bill.invokeOperation("newentry"); // the focused row is empty, the first is not

        bill.setValue("reporttype", "gxyhmxb");
        // Changing the report type asks for confirmation. Cancel restores yfjjyhmxb and keeps the
        // rows and the access project.
        assertEquals("修改报表类型，将会清空【取数明细】，确认修改吗？", bill.lastConfirm().getMessage());
        bill.answer(MessageBoxResult.Cancel);
        assertEquals("yfjjyhmxb", bill.getValue("reporttype"));
        assertEquals(32L, pk(bill.getModel().getValue("table", 0)));
        assertEquals(21L, pk(bill.getValue("accessproject")));

        bill.setValue("reporttype", "gxyhmxb");
        // Yes leaves a single empty row, clears accessproject and switches applicablerule to 12.
        bill.answer(MessageBoxResult.Yes);
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertNull(bill.getModel().getValue("table", 0));
        assertNull(bill.getValue("accessproject"));
        assertEquals(12L, pk(bill.getValue("applicablerule")));
    }

    @Test
    void rowFilterAndAdvancedSettings() {
        View bill = ruleWithRow();
        // The setting operation opens bdtaxr_filtercondition for the row's table. It passes
        // entityNumber, the rule type and the org id as custom parameters.
        bill.invokeOperation("setting");
        View filter = bill.lastChild();
        assertEquals("bdtaxr_filtercondition", filter.getFormId());
        assertEquals("tdm_recording_voucher_new", filter.getFormShowParameter().getCustomParam("entityNumber"));
        assertEquals("private", filter.getFormShowParameter().getCustomParam("ruletype"));
        assertEquals("200", filter.getFormShowParameter().getCustomParam("orgid"));
        Map<String, Object> back = new HashMap<>();
        back.put("filterdescription", "debit > 0");
        back.put("filtervalue", "{\"debit\":\">0\"}");
        // The returned description and JSON are written to filtercondition and conditionjson of
        // row 0.
        filter.returnDataToParent(back);
        filter.close();
        assertEquals("debit > 0", bill.getModel().getValue("filtercondition", 0));
        assertEquals("{\"debit\":\">0\"}", bill.getModel().getValue("conditionjson", 0));

        bill.invokeOperation("setadvancedconf");
        View advanced = bill.lastChild();
        Map<String, Object> conf = new HashMap<>();
        conf.put("vatrate", new BigDecimal("0.13"));
        conf.put("advancedconf", "增值税税率");
        conf.put("advancedconfjson", "vatrate");
        advanced.returnDataToParent(conf);
        advanced.close();
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("0.13").compareTo((BigDecimal) bill.getModel().getValue("vatrate", 0)));
        assertEquals("vatrate", bill.getModel().getValue("advancedconfjson", 0));
    }

    @Test
    void saveChecksRatesAndDuplicates() {
        View bill = ruleWithRow();
        bill.setValue("accessproject", 21L);
        bill.invokeOperation("newentry");
        // Row 0 is jsflqs with rate 0.06, and row 1 is jsflqs with no rate. Save fails for the
        // second row, which the message calls row 2.
        bill.setValue("datatype", "jsflqs", 0);
        bill.setValue("vatrate", new BigDecimal("0.06"), 0);
        bill.setValue("datatype", "jsflqs", 1);
        OperationResult refused = bill.itemClick("tbmain", "bar_save", "save");
        assertFalse(refused.isSuccess());
        assertEquals("第2行增值税税率需大于0。", refused.getMessage());
        // Switching row 1 to zjqs removes the rate requirement, and the saved rule is stored with
        // enable 1.
        bill.setValue("datatype", "zjqs", 1);
        assertTrue(bill.itemClick("tbmain", "bar_save", "save").isSuccess());
        assertEquals("1", Store.all("rdesd_accessconfig").get(0).getString("enable"));

        // A second private rule for the same org 200 and project 21 is refused at save while the
        // first is enabled. itemClick returns null, and only one rule stays in Store.
        View second = ruleWithRow();
        second.setValue("accessproject", 21L);
        second.setValue("datatype", "zjqs", 0);
        assertNull(second.itemClick("tbmain", "bar_save", "save"));
        assertEquals("创建组织和取数项目相同时，自用规则不允许同时启用多条，请修改。", second.getErrors().get(0));
        assertEquals(1, Store.all("rdesd_accessconfig").size());
    }

    @Test
    void enableRefusesDuplicatePrivateRules() {
        // 51 is an enabled private rule for org 100 and project 21. 52 and 53 repeat it while
        // disabled, 54 differs by org and 55 by rule type.
        rule(51L, "private", 100L, 21L, "1");
        rule(52L, "private", 100L, 21L, "0");
        rule(53L, "private", 100L, 21L, "0");
        rule(54L, "private", 200L, 21L, "0");
        rule(55L, "public", 100L, 21L, "0");
        View list = Host.list("rdesd_accessconfig");
        list.select(52L, 53L);
        // Enabling 52 together with 53, or 52 alone, clashes with a private rule of the same org
        // and project. Both attempts return null with the same error, and 52 stays disabled.
        assertNull(list.itemClick("toolbarap", "tblenable", "enable"));
        list.select(52L);
        assertNull(list.itemClick("toolbarap", "tblenable", "enable"));
        assertEquals(Arrays.asList("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。",
                "创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。"), list.getErrors());
        assertEquals("0", Store.find("rdesd_accessconfig", 52L).getString("enable"));
        list.select(54L, 55L);
        // 54 (other org) and 55 (public) have no such clash and are enabled together.
        assertTrue(list.itemClick("toolbarap", "tblenable", "enable").isSuccess());
        assertEquals("1", Store.find("rdesd_accessconfig", 54L).getString("enable"));
        assertEquals("1", Store.find("rdesd_accessconfig", 55L).getString("enable"));
    }

    @Test
    void assignRulesToSharingSchemes() {
        // 61 and 64 are public rules for project 21, 62 is a public rule for project 22, and 63 is
        // a disabled private rule.
        rule(61L, "public", 100L, 21L, "1");
        rule(62L, "public", 100L, 22L, "1");
        rule(63L, "private", 100L, 23L, "0");
        rule(64L, "public", 200L, 21L, "1");
        // Scheme 71 already contains rule 64, so adding 61 to it would repeat project 21.
        DynamicObject taken = Meta.newObject("rdesd_gq_sharing_scheme");
        taken.set("id", 71L);
        taken.set("number", "S1");
        taken.set("name", "Scheme one");
        taken.getDynamicObjectCollection("ruleentity").addNew().set("rule", 64L);
        Store.save(taken);
        put("rdesd_gq_sharing_scheme", 72L, "number", "S2", "name", "Scheme two");

        View list = Host.list("rdesd_accessconfig");
        list.select(61L, 64L);
        // 61 and 64 share project 21, so the selection itself is refused with a tip.
        assertNull(list.itemClick("toolbarap", "specified_sharing", "specified_sharing"));
        assertTrue(list.getTips().get(0).startsWith("同一共享方案中取数项目不能重复，存在取数项目重复的取数规则："));
        list.select(63L);
        // 63 is refused as well, and this refusal appears as one shown operation result.
        assertNull(list.itemClick("toolbarap", "specified_sharing", "specified_sharing"));
        assertEquals(1, list.getShownOperationResults().size());

        list.select(61L, 62L);
        assertTrue(list.itemClick("toolbarap", "specified_sharing", "specified_sharing").isSuccess());
        View schemes = list.lastChild();
        assertEquals("rdesd_gq_sharing_scheme", schemes.getBillFormId());
        schemes.select(71L, 72L);
        schemes.returnSelection();
        // 62 goes into both schemes, but 61 goes only into 72, because 71 already holds 64 for
        // project 21. A tip names the clashing scheme.
        assertEquals(Arrays.<Object>asList(64L, 62L), ruleIds(71L));
        assertEquals(Arrays.<Object>asList(61L, 62L), ruleIds(72L));
        assertTrue(list.getTips().get(1).startsWith("共享方案:Scheme one 存在相同的取数项目:"));
    }

    /**
     * Reads the rule ids of a scheme's ruleentity rows from Store.
     */
    private static List<Object> ruleIds(long scheme) {
        return ids(Store.find("rdesd_gq_sharing_scheme", scheme).getDynamicObjectCollection("ruleentity"), "rule");
    }
}
