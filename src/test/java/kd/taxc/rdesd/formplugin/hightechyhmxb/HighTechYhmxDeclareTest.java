/*
 * Drives the high-tech preferential detail declaration through the host views for orgs 100 and
 * 200, and checks what the pages show and what the store keeps. setUp seeds both orgs, a saved
 * copy of the sheet template, summary and prior-year declarations with their detail cells, and a
 * three-level domain tree. seedRuleAndStaff adds an access rule, ledger rows and staff; it has to
 * run before open for any of them to reach the prefill. Each test opens the declare page, its
 * sheet, a cell dialog or the list. It then asserts on cell strings read back from the page cache,
 * on messages and on stored rows.
 */
package kd.taxc.rdesd.formplugin.hightechyhmxb;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.*;
import static standin.Values.toDate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.View;

class HighTechYhmxDeclareTest {
    /**
     * The key-field cell. It holds a domain tree node id (9003 for org 100 in setUp), and a save
     * of org 200 fails while it is empty.
     */
    static final String FIELD = "gxqyyhmxb_sjly#gxqyyhmxb_jczl";
    /**
     * Written as the cost value on all three ledger rows that seedRuleAndStaff stores.
     */
    static final long RYRG = 1712338399190371328L;
    /**
     * Id of the template copy saved in setUp. seedRuleAndStaff ties its fetch rule to this id, so
     * it relies on setUp having run first.
     */
    long templateId;

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        for (long org : new long[]{100L, 200L}) {
            put("bos_org", org, "number", "O" + org, "name", "Org " + org);
            put("bastax_taxorg", org, "number", "O" + org, "name", "Org " + org);
            // Each org also gets a taxpayer main row. Id 0L here, as in declaration and detail, is
            // passed to put, and the id that ends up stored is what callers read back.
            put("tctb_tax_main", 0L, "orgid", org, "istaxpayer", true);
        }
        // the shipped template, with a value in the staff ratio cell, which the stand-in sheet does not compute
        DynamicObject template = MultiDiTemplateHelper.getTemplateByConfig(MultiTableEnum.TSD001.getModelId(), "rdesd_gxqyyhmx", null, null, null);
        JSONObject cells = JSON.parseObject(template.getString("cells"));
        // Open and save both expect 0.25 back in the bnkjryzqydnzgzsdbl field, so this cell value
        // is the one they check.
        cells.put("gxqyyhmxb_ryzb_bnkjryzqydnzgzsdbl#gxqyyhmxb_bl", "0.25");
        template.set("cells", cells.toJSONString());
        templateId = Store.save(template).getLong("id");
        // Audited 2023 summary for org 100. Its ryrgfy total of 1000.00 is expected as this year's
        // ryrgfy bnje. Its blank zjtrfy value is expected to show as "0.00", not as an empty
        // string.
        long summary = declaration(100L, "hnte_fzzhz", "2023", "C");
        detail(summary, "gxqyfzzhzb_jehj#gxqyfzzhzb_ryrgfy", "1000.00");
        detail(summary, "gxqyfzzhzb_jehj#gxqyfzzhzb_zjtrfy", "");
        declaration(100L, "hnte_fzzhz", "2022", "C");
        // Org 200 only has an audited 2023 summary. The save test later sets it back to status "A"
        // to reach the second save error.
        declaration(200L, "hnte_fzzhz", "2023", "C");
        // Audited 2022 declaration for org 100. It is the source of the snje value 800.00 and of
        // the key field 9003. Org 200 has no such row, so it opens with snje "0.00" and no key
        // field.
        long last = declaration(100L, "rdesd_gxqyyhmx", "2022", "C");
        detail(last, "gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_bnje", "800.00");
        detail(last, FIELD, "9003");
        // The tree runs 9001 → 9002 → 9003 through parent. From the stored 9003, open expects 9001
        // in the yjly cell and 9002 in the ejly cell, with projectname as their text.
        put("tpo_tccit_bizdefen_tree", 9001L, "projectname", "Electronics", "parent", 0L);
        put("tpo_tccit_bizdefen_tree", 9002L, "projectname", "Software", "parent", 9001L);
        put("tpo_tccit_bizdefen_tree", 9003L, "projectname", "Base software", "parent", 9002L);
    }

    /**
     * Stores a declaration main covering the whole year, with billno built as type + org + year.
     * For example ("rdesd_gxqyyhmx", 100, "2023") gives rdesd_gxqyyhmx1002023, which the list test
     * expects on the edit page.
     */
    long declaration(long org, String type, String year, String status) {
        return put("tpo_declare_main_tsd", 0L, "org", org, "templatetype", type, "skssqq", toDate(year + "-01-01"), "skssqz", toDate(year + "-12-31"),
                "billstatus", status, "billno", type + org + year).getLong("id");
    }

    /**
     * Adds one cell value under a main id, linked through entryid.
     */
    static void detail(long main, String cell, String value) {
        put("tpo_declare_detail_tsd", 0L, "entryid", main, "cellnumber", cell, "value", value);
    }

    /**
     * Opens the declare form with orgid passed as a String custom parameter.
     */
    static View open(String org) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rdesd_gxqyyhmxb_declare");
        Map<String, Object> m = new HashMap<>();
        m.put("orgid", org);
        p.setCustomParams(m);
        return Host.open(p);
    }

    static Map<String, Object> shown(View v) {
        return JSON.parseObject(v.getPageCache().get("showData"));
    }

    /**
     * Gives org 100 a private access rule for report type gxyhmxb. The rule reads datasource 811
     * (rdesd_fzzmx_gx_yft) with amount field 821 (balancelocalcurrency). A template fetch rule
     * maps project 701 to the sjfy bnje cell.
     */
    void seedRuleAndStaff() {
        put("tctb_custom_datasource", 811L, "name", "rdesd_fzzmx_gx_yft", "orgstate", "taxorg", "datestate", "skssqz");
        put("tctb_datasource_field", 821L, "fieldname", "balancelocalcurrency");
        DynamicObject r = Meta.newObject("rdesd_accessconfig");
        r.set("org", 100L);
        r.set("ruletype", "private");
        r.set("accessproject", 701L);
        r.set("reporttype", "gxyhmxb");
        r.set("enable", "1");
        DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
        row.set("table", 811L);
        row.set("amountfield", 821L);
        Store.save(r);
        long item = put("bdtaxr_reportitem", 0L, "number", "gxqyyhmxb_yffyzb_sjfy#gxqyyhmxb_bnje").getLong("id");
        put("tpo_template_rule_fetch", 0L, "template", templateId, "accessproject", 701L, "reportitem", item);
        // Two ledger rows for org 100 in 2023. Their balances add up in the sjfy bnje cell: 120.5
        // + 30 = 150.50.
        put("rdesd_fzzmx_gx_yft", 0L, "taxorg", 100L, "skssqq", toDate("2023-01-01"), "skssqz", toDate("2023-12-31"), "cost", RYRG,
                "yfxmxx", 801L, "sbxm", 901L, "balancelocalcurrency", new BigDecimal("120.5"));
        put("rdesd_fzzmx_gx_yft", 0L, "taxorg", 100L, "skssqq", toDate("2023-01-01"), "skssqz", toDate("2023-12-31"), "cost", RYRG,
                "yfxmxx", 802L, "sbxm", 902L, "balancelocalcurrency", new BigDecimal("30"));
        // Same yfxmxx and sbxm as the first ledger row. The dialog test expects 130 = 120.5 + 9.5
        // on that project's row, while the sheet cell stays at 150.50.
        put("rdesd_fzz_gx_fthz", 0L, "taxorg", 100L, "skssqq", toDate("2023-01-01"), "skssqz", toDate("2023-12-31"), "cost", RYRG,
                "yfxmxx", 801L, "sbxm", 901L, "ftamount", new BigDecimal("9.5"));
        // Four staff rows for org 100. Users 3 and 4 both have a 2023 leavetime, and open expects
        // the count cell to read "2".
        put("tdm_high_tech_person", 0L, "taxorg", 100L, "user", 1L, "entrytime", toDate("2022-01-01"));
        put("tdm_high_tech_person", 0L, "taxorg", 100L, "user", 2L, "entrytime", toDate("2023-11-01"));
        put("tdm_high_tech_person", 0L, "taxorg", 100L, "user", 3L, "entrytime", toDate("2022-01-01"), "leavetime", toDate("2023-03-01"));
        put("tdm_high_tech_person", 0L, "taxorg", 100L, "user", 4L, "entrytime", toDate("2023-01-01"), "leavetime", toDate("2023-03-01"));
    }

    @Test
    void openPrefillsFromLedgerPriorYearsRulesAndStaff() {
        seedRuleAndStaff();
        View v = open("100");
        // No 2023 declaration of this type is stored yet, so the page opens with the first list
        // bill number.
        assertEquals(toDate("2023-12-31"), v.getValue("skssqz"));
        assertEquals("RDESD_GXQYYHMXB_LIST-00001", v.getValue("billno"));
        Map<String, Object> cells = shown(v);
        // This year comes from the 2023 summary, last year from the 2022 declaration. The
        // earlier-year cell has no source and shows "0.00".
        assertEquals("1000.00", cells.get("gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_bnje"));
        assertEquals("0.00", cells.get("gxqyyhmxb_yffyzb_zjtrfy#gxqyyhmxb_bnje"));
        assertEquals("800.00", cells.get("gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_snje"));
        assertEquals("0.00", cells.get("gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_qlnje"));
        // 120.5 + 30 from the two ledger rows, formatted to two decimals.
        assertEquals("150.50", cells.get("gxqyyhmxb_yffyzb_sjfy#gxqyyhmxb_bnje"));
        assertEquals("2", cells.get("gxqyyhmxb_ryzb_bnkjrys#gxqyyhmxb_sl"));
        // The key field is carried over from 2022, and its top tree level is filled in as 9001.
        assertEquals("9003", cells.get(FIELD));
        assertEquals("9001", cells.get("gxqyyhmxb_yjly#gxqyyhmxb_jczl"));
        assertEquals("0.00", cells.get("gxqyyhmxb_jmse_gjxyzdfcdgxjsqyjzqysds#gxqyyhmxb_je"));
        // compareTo ignores scale, so 0.25 and 0.2500 both pass.
        assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) v.getValue("bnkjryzqydnzgzsdbl")));
        // Org 200 has no prior declaration, ledger or staff, so it gets zeros and a null key
        // field.
        Map<String, Object> other = shown(open("200"));
        assertEquals("0.00", other.get("gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_snje"));
        assertEquals("0", other.get("gxqyyhmxb_ryzb_bnkjrys#gxqyyhmxb_sl"));
        assertNull(other.get(FIELD));
    }

    @Test
    void saveNeedsAuditedSummaryAndKeyField() {
        // No seedRuleAndStaff here. Org 100 still saves, because its key field comes from the 2022
        // declaration.
        View v = open("100");
        v.invokeOperation("save");
        assertEquals("保存成功。", v.getSuccesses().get(0));
        DynamicObject saved = Store.all("tpo_declare_main_tsd").stream()
                .filter(o -> "rdesd_gxqyyhmx".equals(o.getString("templatetype")) && o.getDate("skssqq").equals(toDate("2023-01-01"))).findFirst().get();
        assertEquals("RDESD_GXQYYHMXB_LIST-00001", saved.getString("billno"));
        assertEquals(0, new BigDecimal("0.25").compareTo(saved.getBigDecimal("bnkjryzqydnzgzsdbl")));
        // The derived yjly value is stored in the detail table as well as shown on the page.
        assertEquals("9001", MultiDeclareReportDataServiceHelper.query("tpo_declare_detail_tsd", saved.getLong("id"))
                .get("gxqyyhmxb_yjly#gxqyyhmxb_jczl"));
        // Reopening finds the saved record and shows its billno rather than a new number.
        assertEquals("RDESD_GXQYYHMXB_LIST-00001", open("100").getValue("billno"));

        View w = open("200");
        w.invokeOperation("save");
        // Org 200 has no key field value, so save stops with this error at index 0.
        assertEquals("国家重点支持的高新技术领域值不能为空。", w.getErrors().get(0));
        DynamicObject summary = Store.all("tpo_declare_main_tsd").stream()
                .filter(o -> "hnte_fzzhz".equals(o.getString("templatetype")) && o.getLong("org.id") == 200L).findFirst().get();
        // Un-auditing org 200's summary makes the next save add a second error at index 1, naming
        // the org and the period.
        summary.set("billstatus", "A");
        Store.save(summary);
        w.invokeOperation("save");
        assertEquals("Org 200 2023-01-01 2023-12-31辅助账未创建，请先编制辅助账。", w.getErrors().get(1));
        // 5 = the 4 mains from setUp plus org 100's save. Neither save of org 200 stored a row.
        assertEquals(5, Store.all("tpo_declare_main_tsd").size());
    }

    @Test
    void cellDetailDialogAndFieldLevelCells() {
        seedRuleAndStaff();
        View v = open("100");
        // The sheet is the page's last child view. A cell click on it opens the detail dialog as
        // its last child.
        View sheet = v.lastChild();
        sheet.cellClick("gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_bnje");
        View dialog = sheet.lastChild();
        assertEquals("rdesd_yhgx_detail_dialog", dialog.getFormId());
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        // One row per sbxm. For 901 the amount is 120.5 ledger + 9.5 allocated = 130, and 902
        // shows its 30.
        assertEquals(2, rows.size());
        assertEquals(901L, rows.get(0).getLong("sbxm.id"));
        assertEquals(0, new BigDecimal("130").compareTo(rows.get(0).getBigDecimal("balancelocalcurrency")));
        assertEquals(0, new BigDecimal("30").compareTo(rows.get(1).getBigDecimal("balancelocalcurrency")));
        // Once a main for the same org and period with datatype "2" exists, the same click gives
        // an empty dialog.
        put("tpo_declare_main_tsd", 0L, "org", 100L, "templatetype", "rdesd_gxqyyhmx", "skssqq", toDate("2023-01-01"),
                "skssqz", toDate("2023-12-31"), "datatype", "2");
        sheet.cellClick("gxqyyhmxb_yffyzb_ryrgfy#gxqyyhmxb_bnje");
        assertTrue(sheet.lastChild().getModel().getEntryEntity("entryentity").isEmpty());

        Map<String, Object> cells = shown(v);
        assertEquals("9002", cells.get("gxqyyhmxb_ejly#gxqyyhmxb_jczl"));
        assertEquals("Electronics", cells.get("gxqyyhmxb_yjly#gxqyyhmxb_jczl_text"));
        assertEquals("Software", cells.get("gxqyyhmxb_ejly#gxqyyhmxb_jczl_text"));
        // The prior-year value for org 200 is the second-level node 9002. The first level is
        // filled in as 9001, and 9002 stays in the second level.
        detail(declaration(200L, "rdesd_gxqyyhmx", "2022", "C"), FIELD, "9002");
        Map<String, Object> twoLevels = shown(open("200"));
        assertEquals("9001", twoLevels.get("gxqyyhmxb_yjly#gxqyyhmxb_jczl"));
        assertEquals("9002", twoLevels.get("gxqyyhmxb_ejly#gxqyyhmxb_jczl"));
    }

    @Test
    void listRunsOperationsAndOpensTheEditPage() {
        // Two unaudited 2023 declarations. The list holds these two plus the 2022 one of org 100,
        // which makes 3; the hnte_fzzhz mains are not listed.
        long a = declaration(100L, "rdesd_gxqyyhmx", "2023", "A");
        long b = declaration(200L, "rdesd_gxqyyhmx", "2023", "A");
        View list = Host.list("rdesd_gxqyyhmxb_list");
        assertEquals(3, list.getListRows().size());
        list.select(a, b);
        assertTrue(list.invokeOperation("audit").isSuccess());
        assertEquals("C", Store.find("tpo_declare_main_tsd", a).getString("billstatus"));
        assertEquals("C", Store.find("tpo_declare_main_tsd", b).getString("billstatus"));
        assertTrue(list.getSuccesses().contains("操作成功。"));
        // Finds a's row index without relying on list order. An IndexOutOfBoundsException ends the
        // loop if a were missing.
        int row = 0;
        while (list.getListRows().get(row).getLong("id") != a) {
            row++;
        }
        list.hyperLinkClick("billlistap", "billno", row);
        View edit = list.lastChild();
        assertEquals("rdesd_gxqyyhmxb_declare", edit.getFormId());
        // The billno is the one declaration() built for a, which shows the link opened that
        // record.
        assertEquals("rdesd_gxqyyhmx1002023", edit.getValue("billno"));
        assertEquals(toDate("2023-01-01"), edit.getValue("skssqq"));
    }
}
