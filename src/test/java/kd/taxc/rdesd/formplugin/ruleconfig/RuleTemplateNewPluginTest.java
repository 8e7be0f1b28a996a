/*
 * Checks the rule form opened by newRule with org 100 and rule type "public", editing row 1 of its
 * entry. Picking a data source table or an amount field fills or clears other cells of that row.
 * The "setting" and "setadvancedconf" operations open child dialogs whose results are written back
 * into the same row. setUp seeds source 32 with two fields, only one of which is an amount, and
 * source 31 with one amount field that carries an accesslogic value. Each test reads back the
 * values the plugin derived.
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.View;

class RuleTemplateNewPluginTest {

    /**
     * Fixture.reset runs before any put so that every test starts from only the records seeded
     * here; org 100 is also the orgid that newRule passes.
     */
    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        put("bos_org", 100L, "number", "O100", "name", "Org 100");
        // Source 31 is a child source with no subname, while source 32 names gl_balance_entry as
        // its subname; the filter dialog later receives that subname as entityNumber.
        put("tctb_custom_datasource", 31L, "name", "tdm_recording_voucher_new", "entityname", "tdm_recording_voucher_new",
                "ischild", "true");
        put("tctb_custom_datasource", 32L, "name", "gl_balance", "entityname", "gl_balance", "ischild", "false",
                "subname", "gl_balance_entry");
        // Field 41 is the only field of table 31, and its accesslogic "jsbl" is what the test
        // later expects in advancedconfjson.
        put("tctb_datasource_field", 41L, "tableid", 31L, "isamount", true, "fieldname", "debit",
                "fieldsubname", "tdm_recording_voucher_new", "accesslogic", "jsbl");
        // Table 32 has two fields, but only 42 is an amount, so the amountfield F7 for that table
        // lists one row.
        put("tctb_datasource_field", 42L, "tableid", 32L, "isamount", true, "fieldname", "endlocal",
                "fieldsubname", "gl_balance");
        put("tctb_datasource_field", 43L, "tableid", 32L, "isamount", false, "fieldname", "currency");
    }

    /**
     * Two rows are added so that row 1 is the one edited; the last assert of the first test checks
     * that row 0 never got a table.
     */
    static View newRule(String entity) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParam("orgid", "100");
        p.setCustomParam("ruletype", "public");
        View rule = Host.open(p);
        rule.invokeOperation("newentry");
        rule.invokeOperation("newentry");
        rule.entryRowClick("entryentity", 1);
        return rule;
    }

    /**
     * Always reads row 1, the row clicked in newRule.
     */
    static Object row(View v, String field) {
        return v.getModel().getValue(field, 1);
    }

    @Test
    void editRuleRowsAndDialogs() {
        View rule = newRule("rdesd_rule_fygjlx");
        assertEquals(100L, ((DynamicObject) rule.getValue("org")).getPkValue());
        assertEquals("public", rule.getValue("ruletype"));
        // With no table chosen yet on the row, the amountfield F7 is cancelled instead of opening.
        assertTrue(rule.f7("amountfield", 1).isCancel());

        // Picking table 32 resets the row's jsbl to 1.
        rule.setValue("table", 32L, 1);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) row(rule, "jsbl")));
        assertEquals(1, rule.f7Rows(rule.f7("amountfield", 1)).size());
        rule.setValue("amountfield", 42L, 1);
        // For field 42 of table 32 absolute becomes TRUE; for field 41 of table 31 further down it
        // is FALSE.
        assertEquals(Boolean.TRUE, row(rule, "absolute"));
        // Datatype "zjqs" leaves a zero vatrate on the row.
        rule.setValue("datatype", "zjqs", 1);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) row(rule, "vatrate")));

        rule.invokeOperation("setting");
        View filter = rule.lastChild();
        assertEquals("tctb_filtercondition", filter.getFormId());
        // The filter dialog is given the source's subname rather than its entity name, together
        // with the rule type of the parent form.
        assertEquals("gl_balance_entry", filter.getFormShowParameter().getCustomParam("entityNumber"));
        assertEquals("public", filter.getFormShowParameter().getCustomParam("ruletype"));
        Map<String, Object> back = new HashMap<>();
        back.put("filterdescription", "endlocal > 0");
        back.put("filtervalue", "{}");
        // The returned filterdescription ends up in the row's filtercondition once the dialog is
        // closed.
        filter.returnDataToParent(back);
        filter.close();
        assertEquals("endlocal > 0", row(rule, "filtercondition"));

        // Changing the table clears both the amount field and the filter, because both belonged to
        // the previous source.
        rule.setValue("table", 31L, 1);
        assertNull(row(rule, "amountfield"));
        assertNull(row(rule, "filtercondition"));
        rule.setValue("amountfield", 41L, 1);
        assertEquals(Boolean.FALSE, row(rule, "absolute"));
        assertEquals("jsbl", row(rule, "advancedconfjson"));
        rule.invokeOperation("setadvancedconf");
        View advanced = rule.lastChild();
        assertEquals("rdesd_rule_advancedconf", advanced.getFormId());
        // The advanced dialog hides baseondepr for this form and starts from the row's current
        // jsbl, which is 1 here.
        assertEquals(Boolean.FALSE, advanced.getVisible("baseondepr"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) advanced.getValue("jsbl")));
        advanced.setValue("jsbl", new BigDecimal("0.75"));
        // "donothing" closes the dialog and copies the edited jsbl of 0.75 back to row 1;
        // baseondepr stays FALSE.
        advanced.invokeOperation("donothing");
        assertTrue(advanced.isClosed());
        assertEquals(0, new BigDecimal("0.75").compareTo((BigDecimal) row(rule, "jsbl")));
        assertEquals(Boolean.FALSE, row(rule, "baseondepr"));
        assertNull(rule.getModel().getValue("table", 0));
    }

    @Test
    void allocationRuleKeepsAdvancedOptionsOnTableChange() {
        View rule = newRule("rdesd_rule_fyftgz");
        rule.setValue("jsbl", new BigDecimal("0.5"), 1);
        rule.setValue("baseondepr", true, 1);
        rule.setValue("table", 31L, 1);
        assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) row(rule, "jsbl")));
        assertEquals(Boolean.TRUE, row(rule, "baseondepr"));
        rule.invokeOperation("setadvancedconf");
        View advanced = rule.lastChild();
        // Cancelling the advanced dialog closes it and leaves the row's jsbl untouched.
        advanced.click("btncancel");
        assertTrue(advanced.isClosed());
        assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) row(rule, "jsbl")));
    }
}
