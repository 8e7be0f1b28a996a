/*
 * Drives the high-tech ledger wizard rdesd_fzz_create_gx through its five step pages and its
 * toolbar operations against seeded rules, projects and vouchers. Each test opens the wizard for
 * the year 2023, and most then walk the steps with step(), which does the work the wizard does
 * once its licence check passes. Through the Store helpers the tests check staging rows (tables
 * ending in _tp), the formal copies made on save, and the declaration rows. Shared state lives in
 * the wizard's page cache: OperationStatus, focuspage and the updatemap_* change flags. Because
 * step() sets OperationStatus only once, the status of the first step decides whether later steps
 * regenerate staging data.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import static kd.taxc.rdesd.Fixture.cond;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Values.toDate;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.View;

/** The high-tech ledger wizard for org 100 and 2023: two projects, two vouchers assigned to them, one voucher split 1:2. */
class HighTechFzzDeclareMultiPluginTest {
    static final long ORG = 100L;
    /**
     * Fixed ids of the three cost types (staff, direct input, other), so tests can match tree
     * nodes and report parameters against them.
     */
    static final long RYRGFY = 1712338399190371328L;
    static final long ZJTRFY = 1712338537921170432L;
    static final long QTFY = 1712339071084317696L;
    /**
     * The licence refusal for "Org one". Tests expect it on every path that reaches the licence
     * check.
     */
    static final String REFUSED = "组织Org one未激活税务云专业许可。";
    long s1;
    long s2;
    long p1;
    long p2;
    long bp1;
    long bp2;

    @BeforeEach
    void seed() {
        Fixture.reset(1L, ORG, "u1");
        Fixture.taxpayerOrg(ORG, "ORG100", "Org one");
        // Cost types are saved with status "C" and enable "1".
        put("tpo_high_tech_costtype", RYRGFY, "number", "RYRGFY", "name", "staff", "status", "C", "enable", "1");
        put("tpo_high_tech_costtype", ZJTRFY, "number", "ZJTRFY", "name", "input", "status", "C", "enable", "1");
        put("tpo_high_tech_costtype", QTFY, "number", "QTFY", "name", "other", "status", "C", "enable", "1");
        s1 = put("rdesd_sbxmxx", 0L, "number", "S1", "name", "Item one", "org", ORG, "purpose", "gqrd").getLong("id");
        // S2 ends on 2023-06-30, inside the year, which is why the ledger later reports S2 as
        // completed and S1 as not.
        s2 = put("rdesd_sbxmxx", 0L, "number", "S2", "name", "Item two", "org", ORG, "purpose", "gqrd", "end", toDate("2023-06-30")).getLong("id");
        bp1 = put("bd_project", 0L, "number", "BP1", "name", "Base one").getLong("id");
        bp2 = put("bd_project", 0L, "number", "BP2", "name", "Base two").getLong("id");
        // P1 links base project BP1 to item S1, and P2 links BP2 to S2. Vouchers reach a project
        // through their base project.
        p1 = project("P1", bp1, s1);
        p2 = project("P2", bp2, s2);
        // A data source over the voucher table, scoped by org. Both rules below read vouchers
        // through it.
        long ds = put("tctb_custom_datasource", 0L, "name", "tdm_recording_voucher_new", "entityname", "tdm_recording_voucher_new", "orgstate", "org").getLong("id");
        DynamicObject rule = Meta.newObject("rdesd_rule_gxfygj");
        rule.set("org", ORG);
        rule.set("enable", true);
        rule.set("ruletype", "private");
        // Account 6601 maps to staff costs, 6602 to direct input and 6609 to other costs, each
        // with factor 1.
        ruleRow(rule, RYRGFY, ds, "6601");
        ruleRow(rule, ZJTRFY, ds, "6602");
        ruleRow(rule, QTFY, ds, "6609");
        Store.save(rule);
        DynamicObject ft = Meta.newObject("rdesd_rule_fyftgz");
        ft.set("org", ORG);
        ft.set("enable", true);
        ft.set("ruletype", "private");
        // The sharing rule covers purpose "gqrd" and only account 6602, grouped by tax org with
        // share type 7. It therefore splits only V3.
        ft.set("purpose", "gqrd");
        DynamicObject ftRow = ft.getDynamicObjectCollection("entryentity").addNew();
        ftRow.set("table", ds);
        ftRow.set("conditionjson", cond("account", "6602"));
        ftRow.set("groupdime", "taxorg");
        ftRow.set("sharetype", 7L);
        Store.save(ft);
        // V1 and V2 carry base projects and go straight to P1 and P2. V3 has no project and must
        // be shared. V4 books 900 of other costs to P1.
        voucher("V1", bp1, "6601", "1000.00");
        voucher("V2", bp2, "6601", "500.00");
        voucher("V3", 0L, "6602", "300.00");
        voucher("V4", bp1, "6609", "900.00");
        // March weights of 1 for P1 and 2 for P2, with share type 7 to match the sharing rule. The
        // vouchers are dated within this window.
        for (Object[] w : new Object[][]{{p1, "1"}, {p2, "2"}}) {
            put("tdm_pro_apportion_detail", 0L, "taxorg", ORG, "startdate", toDate("2023-03-01"), "enddate", toDate("2023-03-31"),
                    "devproject", w[0], "weight", new BigDecimal((String) w[1]), "sharetype", 7L);
        }
    }

    @Test
    void openShowsLicenceRefusalWithDraftNumberAndChecksTheYear() {
        View wizard = wizard();
        assertEquals(ORG, ((DynamicObject) wizard.getValue("orgid")).getPkValue());
        // A draft number is filled in even though the licence check fails.
        String number = (String) wizard.getValue("draftnumber");
        assertTrue(number != null && !number.isEmpty());
        assertTrue(wizard.getErrors().contains(REFUSED), wizard.getErrors().toString());
        assertTrue(wizard.getShownForms().isEmpty());
        // Narrowing the period to half a year triggers the period check.
        wizard.setValue("skssqz", toDate("2023-06-30"));
        assertTrue(wizard.getErrors().contains("税款所属期起、税款所属期止不满足报表期限要求，请修改。"));
    }

    @Test
    void stepOneListsTheProjectsWithTheirItem() {
        View one = step(wizard(), "1");
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : one.getModel().getEntryEntity("entryentity")) {
            rows.add(r.getString("yfxmxx.number") + "/" + r.getString("sbxm.number"));
        }
        // Sorted so that the assertion does not depend on entry order.
        Collections.sort(rows);
        assertEquals("[P1/S1, P2/S2]", rows.toString());
    }

    @Test
    void stepTwoGathersVouchersAndBrowsesThemByNodeAndTab() {
        View two = step(wizard(), "2");
        // V3 has no base project, so it stays unassigned with status 1. The others resolve to
        // their project and item with status 0.
        assertEquals("{V1=1000.00/0/P1/S1, V2=500.00/0/P2/S2, V3=300.00/1/null/null, V4=900.00/0/P1/S1}", wft());
        assertEquals(4, list(two).size());
        // Clicking the direct-input node filters the list to account 6602, which leaves only V3.
        two.treeNodeClick("expensetree", String.valueOf(ZJTRFY));
        assertEquals("[V3]", codes(list(two)));
        two.tabSelected("tabap", "zjtx_tab");
        assertEquals(Boolean.TRUE, two.getVisible("zjtx_billlistap_tp"));
        assertTrue(((BillList) two.getControl("zjtx_billlistap_tp")).getRows().isEmpty());
        // After the zjtx tab is selected, its bill list is visible and empty, and the tab itself
        // reports invisible.
        assertEquals(Boolean.FALSE, two.getVisible("zjtx_tab"));
    }

    @Test
    void markingRowsNotEligibleStopsAtTheLicenceCheck() {
        View wizard = wizard();
        View two = step(wizard, "2");
        ((BillList) two.getControl("pz_billlistap_tp")).putSelectedRows(new Object[]{row("V1").getPkValue()});
        // Earlier licence errors are cleared, so the assertion sees only what bkjjkc_yes adds.
        wizard.getErrors().clear();
        wizard.invokeOperation("bkjjkc_yes");
        assertEquals("[" + REFUSED + "]", wizard.getErrors().toString());
        // The refusal leaves V1's bkjjkc flag false.
        assertFalse(row("V1").getBoolean("bkjjkc"));
    }

    @Test
    void settingTheProjectOnRowsLinksProjectAndItem() {
        View wizard = wizard();
        View two = step(wizard, "2");
        ((BillList) two.getControl("pz_billlistap_tp")).putSelectedRows(new Object[]{row("V3").getPkValue(), row("V4").getPkValue()});
        wizard.invokeOperation("edit_fyxm");
        View dialog = wizard.lastChild();
        assertEquals("rdesd_fyxm_dialog", dialog.getFormId());
        // The dialog's yfxmxx field is set to the id of base project BP2.
        dialog.setValue("yfxmxx", bp2);
        dialog.click("btnok");
        assertTrue(wizard.getSuccesses().contains("修改成功。"));
        for (String code : new String[]{"V3", "V4"}) {
            DynamicObject r = row(code);
            // Both rows now resolve to P2, S2 and BP2 with status 0, and V3 changes from status 1.
            assertEquals("P2/S2/0/BP2", r.getString("yfxmxx.number") + "/" + r.getString("sbxm.number") + "/"
                    + r.getString("allocatestatus") + "/" + r.getString("baseproject.number"), code);
        }
        // The edit marks step 2 as changed in the page cache.
        assertEquals("Y", wizard.getPageCache().get("updatemap_step2_change"));
    }

    @Test
    void stepThreeBuildsTheRatios() {
        View wizard = wizard();
        step(wizard, "2");
        View three = step(wizard, "3");
        Map<String, String> ratios = new TreeMap<>();
        for (DynamicObject r : three.getModel().getEntryEntity("entryentity")) {
            ratios.put(r.getString("devproject.number"), r.getBigDecimal("shareratio").toPlainString());
        }
        // Weights 1 and 2 give ratios 1/3 = 0.333333 and 2/3 = 0.666667, at six places.
        assertEquals("{P1=0.333333, P2=0.666667}", ratios.toString());
        assertEquals(2, Store.all("rdesd_fzz_gx_ftbl_tp").size());
    }

    @Test
    void stepFourAllocatesAndDrillsIntoTheDetailReport() {
        View wizard = wizard();
        for (String page : new String[]{"2", "3"}) {
            step(wizard, page);
        }
        View four = step(wizard, "4");
        four.tabSelected("tabap", "tabpage_result");
        Map<String, String> result = new TreeMap<>();
        for (DynamicObject r : four.getModel().getEntryEntity("entryentity")) {
            result.put(r.getString("yfxmxx.number") + "/" + r.getString("sbxm.number"), r.getBigDecimal("ftamount").toPlainString());
        }
        // V3's 300.00 splits by those ratios into 100.00 for P1 and 200.00 for P2.
        assertEquals("{P1/S1=100.00, P2/S2=200.00}", result.toString());
        four.hyperLinkClick("entryentity", "ftamount", 0);
        FormShowParameter report = four.getShownForms().get(four.getShownForms().size() - 1);
        assertEquals("rdesd_fzz_gx_detail_rpt", report.getFormId());
        // The drill on the first result row opens the detail report for direct input with
        // showActual set.
        assertEquals(ZJTRFY, report.getCustomParams().get("costId"));
        assertEquals(true, report.getCustomParams().get("showActual"));
    }

    @Test
    void stepFiveBuildsTheLedgerAndShowsSummaryDetailAndCellDrillDown() {
        View wizard = wizard();
        View five = ledger(wizard);
        // Per item, staff/input/other/status: S1 has 1000 (V1), 100 (V3 share) and 900 (V4). S2
        // has 500 (V2) and 200 (V3 share) and is completed.
        assertEquals("{S1=1000.00/100.00/900.00/未完成, S2=500.00/200.00/0/已完成}", zc("rdesd_fzz_gx_zc_tp"));
        View sheet = five.lastChild();
        assertEquals("rdesd_hzb_gx_declare", sheet.getFormId());
        // The summary sheet keeps its cell values as JSON in the "showData" page cache entry,
        // keyed by cell number of the form item#row#field.
        JSONObject data = JSON.parseObject(sheet.getPageCache().get("showData"));
        // Row 1's project number cell holds S1's id, not its number "S1".
        assertEquals(String.valueOf(s1), data.getString("gxqyfzzhzb_item#1#gxqyfzzhzb_xmbh"));
        assertEquals("450.00", data.getString("gxqyfzzhzb_item#1#gxqyfzzhzb_jxetzhdqtfy"));
        assertEquals("1550.00", data.getString("gxqyfzzhzb_item#1#gxqyfzzhzb_kjrdnbyjkffy"));
        assertEquals(String.valueOf(s2), data.getString("gxqyfzzhzb_item#2#gxqyfzzhzb_xmbh"));
        five.treeNodeClick("projecttree", "2");
        View mxb = five.lastChild();
        assertEquals(2, mxb.getModel().getEntryEntity("entryentity").size());
        // The cell click goes to the bdtaxr_declare_new form nested under the summary sheet, not
        // to the sheet itself.
        View cells = sheet.lastChild();
        assertEquals("bdtaxr_declare_new", cells.getFormId());
        cells.cellClick("gxqyfzzhzb_item#2#gxqyfzzhzb_zjtrfy");
        FormShowParameter report = cells.getShownForms().get(0);
        assertEquals("rdesd_fzz_gx_detail_rpt", report.getFormId());
        assertEquals(s2, report.getCustomParams().get("sbxmId"));
        assertEquals(ZJTRFY, report.getCustomParams().get("costId"));
        assertEquals("EDIT", report.getCustomParams().get("OperationStatus"));
    }

    @Test
    void pickedProjectIsExportedAndAStaleChoiceIsCleared() throws Exception {
        View wizard = wizard();
        // Plants a stale selection of S2 before the ledger is built.
        wizard.getPageCache().put("mxb_selected", String.valueOf(s2));
        View five = ledger(wizard);
        five.treeNodeClick("projecttree", "2");
        View mxb = five.lastChild();
        wizard.invokeOperation("fzzmxbdc");
        // The first export finds no selected row despite the stale S2 entry, and produces no
        // download.
        assertTrue(wizard.getTips().contains("没有选中行。"));
        assertTrue(wizard.getDownloads().isEmpty());
        // Finds the row whose item is S1 instead of assuming row order.
        int row = "S1".equals(((DynamicObject) mxb.getModel().getValue("sbxm", 0)).getString("number")) ? 0 : 1;
        mxb.entryRowClick("entryentity", row);
        wizard.invokeOperation("fzzmxbdc");
        wizard.answer(MessageBoxResult.Yes); // "Item one" is no valid sheet name
        assertTrue(wizard.getSuccesses().contains("导出成功。"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(wizard.getDownloads().get(0));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // The exported sheet is named "Itemone", without the space.
            Sheet sheet = book.getSheet("Itemone");
            assertEquals("Item one", sheet.getRow(1).getCell(5).getStringCellValue());
            assertEquals("未完成", sheet.getRow(1).getCell(7).getStringCellValue());
            // The totals sit on the second-to-last row. Column 4 holds 2000 = 1000 + 100 + 900,
            // which is split into staff 1000, input 100 and other 900.
            Row total = sheet.getRow(sheet.getLastRowNum() - 1);
            assertEquals("合计金额", total.getCell(0).getStringCellValue());
            assertEquals(2000.0, total.getCell(4).getNumericCellValue(), 0.001);
            assertEquals(1000.0, total.getCell(5).getNumericCellValue(), 0.001);
            assertEquals(100.0, total.getCell(6).getNumericCellValue(), 0.001);
            assertEquals(900.0, total.getCell(11).getNumericCellValue(), 0.001);
        }
    }

    @Test
    void saveCopiesTheLedgerAndKeepsOneDeclaration() {
        View wizard = wizard();
        ledger(wizard);
        wizard.invokeOperation("save");
        assertTrue(wizard.getSuccesses().contains("保存成功"), wizard.getAllMessages().toString());
        // After saving, the wizard switches to VIEW.
        assertEquals("VIEW", wizard.getPageCache().get("OperationStatus"));
        // The save copies the staging summary into rdesd_fzz_gx_zc unchanged.
        assertEquals("{S1=1000.00/100.00/900.00/未完成, S2=500.00/200.00/0/已完成}", zc("rdesd_fzz_gx_zc"));
        // Four unallocated detail rows, one per voucher, and three allocated rows. Summary and
        // project tables each get one row per project or item.
        assertEquals(4, Store.all("rdesd_fzzmx_gx_wft").size());
        assertEquals(3, Store.all("rdesd_fzzmx_gx_yft").size());
        assertEquals(2, Store.all("rdesd_fzz_gx_fthz").size());
        assertEquals(2, Store.all("rdesd_fzz_gx_xm").size());
        // Forcing EDIT and saving again must not add a second declaration.
        wizard.getPageCache().put("OperationStatus", "EDIT");
        wizard.invokeOperation("save");
        List<DynamicObject> mains = Store.all("tpo_declare_main_tsd");
        assertEquals(1, mains.size());
        // The declaration takes the draft number as billno, template type hnte_fzzhz and status
        // "A".
        assertEquals(wizard.getValue("draftnumber") + "/hnte_fzzhz/A", mains.get(0).getString("billno") + "/"
                + mains.get(0).getString("templatetype") + "/" + mains.get(0).getString("billstatus"));
        boolean cell = false;
        for (DynamicObject d : Store.all("tpo_declare_detail_tsd")) {
            // Checks that the 1550.00 summary cell of row 1 was written to the declaration detail.
            cell |= "gxqyfzzhzb_item#1#gxqyfzzhzb_kjrdnbyjkffy".equals(d.getString("cellnumber")) && "1550.00".equals(d.getString("value"));
        }
        assertTrue(cell);
    }

    @Test
    void editRecalculateAndCancelEditUnderTheLock() {
        View wizard = wizard();
        ledger(wizard);
        wizard.invokeOperation("save");
        View reopened = wizard();
        assertEquals(wizard.getValue("draftnumber"), reopened.getValue("draftnumber"));
        reopened.itemClick("toolbarap", "edit", "edit");
        assertEquals("EDIT", reopened.getPageCache().get("OperationStatus"));
        // Switching to user 2 while user 1 holds the edit lock.
        RequestContext.get().setCurrUserId(2L);
        View other = wizard();
        other.itemClick("toolbarap", "edit", "edit");
        assertTrue(other.getTips().contains("u1正在编辑该记录，请稍后再试或联系系统管理员。"), other.getAllMessages().toString());
        // The refused user stays without an OperationStatus.
        assertEquals(null, other.getPageCache().get("OperationStatus"));
        RequestContext.get().setCurrUserId(1L);
        // Raising the step 2 flag before recalc, which after confirmation marks step 1 as changed.
        reopened.getPageCache().put("updatemap_step2_change", "Y");
        reopened.itemClick("toolbarap", "recalc", "recalc");
        reopened.answer(MessageBoxResult.Yes);
        assertEquals("Y", reopened.getPageCache().get("updatemap_step1_change"));
        // Cancelling the edit after confirmation returns to VIEW, clears the step 2 flag and
        // releases the lock, so user 2 can then edit with no tip.
        reopened.itemClick("toolbarap", "cancel_edit", "cancel_edit");
        reopened.answer(MessageBoxResult.Yes);
        assertEquals("VIEW", reopened.getPageCache().get("OperationStatus"));
        assertEquals(null, reopened.getPageCache().get("updatemap_step2_change"));
        RequestContext.get().setCurrUserId(2L);
        other.getTips().clear();
        other.itemClick("toolbarap", "edit", "edit");
        assertTrue(other.getTips().isEmpty(), other.getTips().toString());
    }

    @Test
    void listShowsHighTechLedgersAndTheErrorsOfAnOperation() {
        // Two high-tech ledgers and one declaration of another template type. The list shows only
        // the hnte_fzzhz ones.
        long one = declaration("hnte_fzzhz", "2023");
        long two = declaration("hnte_fzzhz", "2022");
        declaration("gxqyyhmxb", "2023");
        View list = Host.list("rdesd_fzz_gx_main");
        assertEquals(new TreeSet<>(Arrays.asList(one, two)), ids(list.getListRows()));
        list.select(one, two);
        OperationResult refused = list.invokeOperation("delete");
        // Two errors come back for two rows, and the second is the licence refusal. The result is
        // shown, nothing succeeds and no declaration is deleted.
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        assertEquals(REFUSED, refused.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals(Arrays.asList(refused), list.getShownOperationResults());
        assertTrue(list.getSuccesses().isEmpty());
        assertEquals(2, list.getListRows().size());
        assertEquals(3, Store.all("tpo_declare_main_tsd").size());
        // Opens whichever row holds the 2022 ledger, and its period and draft number come from
        // that declaration.
        list.hyperLinkClick("billlistap", "billno", list.getListRows().get(0).getLong("id") == two ? 0 : 1);
        View opened = list.lastChild();
        assertEquals(toDate("2022-01-01"), opened.getValue("skssqq"));
        assertEquals(toDate("2022-12-31"), opened.getValue("skssqz"));
        assertEquals("hnte_fzzhz2022", opened.getValue("draftnumber"));
    }

    // ---- helpers ----

    static View ledger(View wizard) {
        // Runs steps 1 to 5 in order and returns the page of step 5. Later tests rely on the
        // staging data this builds.
        View page = null;
        for (String p : new String[]{"1", "2", "3", "4", "5"}) {
            page = step(wizard, p);
        }
        return page;
    }

    /**
     * Looks up a staging voucher row by voucher code and returns null when none matches.
     */
    static DynamicObject row(String voucherCode) {
        for (DynamicObject r : Store.all("rdesd_fzzmx_gx_wft_tp")) {
            if (voucherCode.equals(r.getString("vouchercode"))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Renders the staging voucher rows as code to balance/status/project/item. The TreeMap sorts
     * by code so that the strings compare stably.
     */
    static String wft() {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject r : Store.all("rdesd_fzzmx_gx_wft_tp")) {
            rows.put(r.getString("vouchercode"), r.getBigDecimal("balancelocalcurrency").toPlainString() + "/" + r.getString("allocatestatus")
                    + "/" + r.getString("yfxmxx.number") + "/" + r.getString("sbxm.number"));
        }
        return rows.toString();
    }

    /**
     * Renders a summary table as item number to staff/input/other/completion status, sorted by
     * item.
     */
    static String zc(String table) {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject r : Store.all(table)) {
            rows.put(r.getString("sbxm.number"), r.getBigDecimal("ryrgfy").toPlainString() + "/" + r.getBigDecimal("zjtrfy").toPlainString()
                    + "/" + r.getBigDecimal("qtfy").toPlainString() + "/" + r.getString("wcqk"));
        }
        return rows.toString();
    }

    static List<DynamicObject> list(View step) {
        return ((BillList) step.getControl("pz_billlistap_tp")).getRows();
    }

    static String codes(List<DynamicObject> rows) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            out.add(r.getString("vouchercode"));
        }
        return out.toString();
    }

    /**
     * A sorted set, so that list ids compare without regard to row order.
     */
    static Set<Long> ids(List<DynamicObject> rows) {
        Set<Long> out = new TreeSet<>();
        for (DynamicObject r : rows) {
            out.add((Long) r.getPkValue());
        }
        return out;
    }

    /**
     * Saves a declaration covering the whole given year, for example "2023" gives 2023-01-01 to
     * 2023-12-31, with billno templateType + year.
     */
    static long declaration(String templateType, String year) {
        return put("tpo_declare_main_tsd", 0L, "org", ORG, "billno", templateType + year, "billstatus", "A", "templatetype", templateType,
                "skssqq", toDate(year + "-01-01"), "skssqz", toDate(year + "-12-31")).getLong("id");
    }

    /**
     * Setting both period ends fires the wizard's period and licence checks.
     */
    View wizard() {
        View wizard = Host.open("rdesd_fzz_create_gx");
        wizard.setValue("skssqq", toDate("2023-01-01"));
        wizard.setValue("skssqz", toDate("2023-12-31"));
        return wizard;
    }

    /** What the wizard does right behind its licence check: staging data in edit, then the step page with its parameters. */
    static View step(View wizard, String page) {
        // Assumes the wizard plugin is the first plugin of the form.
        HighTechFzzDeclareMultiPlugin plugin = (HighTechFzzDeclareMultiPlugin) wizard.getPlugins().get(0);
        wizard.getPageCache().put("focuspage", page);
        String status = wizard.getPageCache().get("OperationStatus");
        // The status is decided once per wizard. It is EDIT when queryRraft finds no saved draft
        // for 2023, otherwise VIEW. Later calls reuse the cached value.
        if (status == null) {
            status = plugin.queryRraft(ORG, toDate("2023-01-01"), toDate("2023-12-31")) == null ? "EDIT" : "VIEW";
            wizard.getPageCache().put("OperationStatus", status);
        }
        // Only in EDIT are the staging tables regenerated for each step.
        if ("EDIT".equals(status)) {
            plugin.genTpDataWhenEdit(String.valueOf(ORG), "2023-01-01", "2023-12-31", wizard, wizard.getPageCache());
        }
        Map<String, Object> params = plugin.createCustomParams(page, String.valueOf(ORG));
        params.put("readonly", false);
        params.put("OperationStatus", status);
        // Step 5 opens as a plain form and steps 1 to 4 as bill forms, with form id
        // rdesd_gxfzz_step plus the page number.
        FormShowParameter p = "5".equals(page) ? new FormShowParameter() : new BillShowParameter();
        p.setFormId("rdesd_gxfzz_step" + page);
        p.setStatus(OperationStatus.valueOf(status));
        p.setCustomParams(params);
        wizard.showForm(p);
        return wizard.lastChild();
    }

    /**
     * Saves an enabled research project with status "C" and sfkjjkc "1", linked to one base
     * project and one item. It returns the new key.
     */
    long project(String number, long baseProject, long sbxm) {
        DynamicObject o = Meta.newObject("rdesd_yfxmxx");
        o.set("number", number);
        o.set("name", number);
        o.set("org", ORG);
        o.set("baseproject", baseProject);
        o.set("start", toDate("2023-01-01"));
        o.set("enable", "1");
        o.set("status", "C");
        o.set("sfkjjkc", "1");
        o.set("sbxmxxs", Collections.singletonList(sbxm));
        return (Long) Store.save(o).getPkValue();
    }

    /**
     * Adds one mapping row: vouchers of the account through data source ds count toward the cost
     * type with factor 1.
     */
    static void ruleRow(DynamicObject rule, long cost, long ds, String account) {
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("costtype", cost);
        row.set("table", ds);
        row.set("conditionjson", cond("account", account));
        row.set("jsbl", BigDecimal.ONE);
    }

    /**
     * A project of 0 stores no project. Each voucher is a March 2023 debit with zero credit, so it
     * falls within the sharing weights.
     */
    static void voucher(String code, long project, String account, String debit) {
        put("tdm_recording_voucher_new", 0L, "org", ORG, "project", project == 0L ? null : project, "accountyear", "2023", "accountperiod", "03",
                "account", account, "voucherdate", toDate("2023-03-15"), "vouchercode", code, "voucherrow", "1",
                "debitlocalcurrency", new BigDecimal(debit), "creditlocalcurrency", BigDecimal.ZERO);
    }
}
