/*
 * Runs the five steps of the rdesd_fzz_create wizard against one taxpayer org with two research
 * projects, two-level cost types, a collecting rule, three vouchers and an allocation rule with
 * its weights. wizard() opens the wizard for org 100 and the full year in EDIT status and prepares
 * its temporary data, and step() opens a step form with the parameters the wizard passes,
 * recording the page in focuspage. Steps read and write the *_tp entities in Store, so they are
 * opened in order: step 2 gathers voucher rows, 3 computes share ratios, 4 allocated amounts, and
 * 5 the summary that save copies to the permanent entities.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import static kd.taxc.rdesd.Fixture.cond;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.report.ReportShowParameter;
import kd.taxc.rdesd.Fixture;
import kd.taxc.rdesd.report.LedgerReportsBase;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.Values;
import standin.View;

/** The wizard's steps, opened as the wizard opens them once the licence check is behind it. */
class FzzStepsTest {
    static final long ORG = 100L;
    /**
     * Ids of the two parent cost types; tests click ZJTR's tree node by this value and check a new
     * child's parent against it.
     */
    static final long RYRG = 1479576621030630400L;
    static final long ZJTR = 1479577217041228800L;

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, ORG, "u1");
        Fixture.taxpayerOrg(ORG, "ORG100", "Org one");
        // Projects 501 and 502 belong to org 100; 503 is in org 200 and is left out of the
        // step-two project picker.
        put("bd_project", 501L, "number", "P1", "name", "Project one", "createorg", ORG);
        put("bd_project", 502L, "number", "P2", "name", "Project two", "createorg", ORG);
        put("bd_project", 503L, "number", "P3", "name", "Elsewhere", "createorg", 200L);
        // Item 602 also has an end; step one still lists both items, 601 first.
        put("rdesd_sbxmxx", 601L, "number", "SB1", "name", "Item one", "org", ORG, "purpose", "jjkc");
        put("rdesd_sbxmxx", 602L, "number", "SB2", "name", "Item two", "org", ORG, "purpose", "jjkc", "end", Values.toDate("2023-06-30"));
        // Research project 701 links 501 and 601 with pay type cost, 702 links 502 and 602 with
        // pay type capital.
        yfxm(701L, 501L, 601L, "cost");
        yfxm(702L, 502L, 602L, "capital");
        // Leaves 9001 under RYRG and 9002 under ZJTR; the rule entries below point at these
        // leaves.
        put("rdesd_cost_type", RYRG, "number", "RYRG", "name", "Staff", "isleaf", false);
        put("rdesd_cost_type", 9001L, "number", "RYRG01", "name", "Wages", "parent", RYRG, "isleaf", true);
        put("rdesd_cost_type", ZJTR, "number", "ZJTR", "name", "Direct input", "isleaf", false);
        put("rdesd_cost_type", 9002L, "number", "ZJTR01", "name", "Materials", "parent", ZJTR, "isleaf", true);
        put("tctb_custom_datasource", 801L, "name", "tdm_recording_voucher_new", "entityname", "tdm_recording_voucher_new", "orgstate", "org");
        // Collecting rule of org 100: vouchers on account 6601 go to 9001 and those on 6602 to
        // 9002, each at ratio 1.
        DynamicObject rule = Meta.newObject("rdesd_rule_fygjlx");
        rule.set("org", ORG);
        rule.set("enable", true);
        rule.set("ruletype", "private");
        entry(rule, "costtype", 9001L, "paytype", "none", "table", 801L, "jsbl", BigDecimal.ONE, "conditionjson", cond("account", "6601"));
        entry(rule, "costtype", 9002L, "paytype", "none", "table", 801L, "jsbl", BigDecimal.ONE, "conditionjson", cond("account", "6602"));
        Store.save(rule);
        // Vouchers: 1000 on 6601 for project 501, 400 on 6602 for project 502, and 300 on 6601
        // with no project.
        voucher(901L, 501L, "6601", "2023-03-10", "1000");
        voucher(902L, 502L, "6602", "2023-04-10", "400");
        voucher(903L, 0L, "6601", "2023-05-10", "300");
        // Allocation rule: gathered rows whose project is 0 are shared across the tax org by share
        // type 5001.
        DynamicObject ft = Meta.newObject("rdesd_rule_fyftgz");
        ft.set("org", ORG);
        ft.set("enable", true);
        ft.set("ruletype", "private");
        ft.set("purpose", "jjkc");
        entry(ft, "table", 801L, "conditionjson", cond("project", "0"), "groupdime", "taxorg", "sharetype", 5001L);
        Store.save(ft);
        // Weights 3 for 701 and 1 for 702 give ratios 0.75 and 0.25, so 903's 300 splits into 225
        // and 75.
        put("tdm_pro_apportion_detail", 0L, "taxorg", ORG, "startdate", Values.toDate("2023-05-01"), "enddate", Values.toDate("2023-05-31"),
                "devproject", 701L, "weight", new BigDecimal("3"), "sharetype", 5001L);
        put("tdm_pro_apportion_detail", 0L, "taxorg", ORG, "startdate", Values.toDate("2023-05-01"), "enddate", Values.toDate("2023-05-31"),
                "devproject", 702L, "weight", new BigDecimal("1"), "sharetype", 5001L);
    }

    /**
     * Adds one entryentity row to the object and sets the alternating field/value pairs on it.
     */
    static void entry(DynamicObject o, Object... kv) {
        DynamicObject row = o.getDynamicObjectCollection("entryentity").addNew();
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
    }

    /**
     * Stores an enabled research project of org 100 with status C, open for the full year, linked
     * to a base project and an sbxmxx item with the given pay type.
     */
    static void yfxm(long id, long project, long sbxm, String paytype) {
        put("rdesd_yfxmxx", id, "number", "Y" + id, "org", ORG, "baseproject", project, "start", Values.toDate("2023-01-01"),
                "gatherendtime", Values.toDate("2023-12-31"), "enable", "1", "status", "C", "sfkjjkc", "1", "sbxmxxs", sbxm,
                "paytype", paytype);
    }

    /** The collecting rule goes by cost centre, and a voucher line with no project books 80 on the cost centre in June 2023. */
    static void costCentreVoucher(long id, long costCentre) {
        // The fixture stores a single collecting rule, so get(0) is it; switching it to cost
        // centre makes a voucher with project 0 reach a research project only through its
        // costcenter.
        DynamicObject rule = Store.all("rdesd_rule_fygjlx").get(0);
        rule.set("collecttype", "costcenter");
        Store.save(rule);
        voucher(id, 0L, "6601", "2023-06-10", "80");
        DynamicObject line = Store.find("tdm_recording_voucher_new", id);
        line.set("costcenter", costCentre);
        Store.save(line);
    }

    /**
     * accountperiod takes characters 5 and 6 of the yyyy-MM-dd string, i.e. the month.
     */
    static void voucher(long id, long project, String account, String date, String debit) {
        put("tdm_recording_voucher_new", id, "org", ORG, "project", project, "account", account, "accountyear", "2023",
                "accountperiod", date.substring(5, 7), "voucherdate", Values.toDate(date), "vouchercode", "V" + id,
                "debitlocalcurrency", new BigDecimal(debit), "creditlocalcurrency", BigDecimal.ZERO);
    }

    /** The wizard for org 100 and 2023 in edit status, its temporary data prepared as on opening a step. */
    static View wizard() {
        View wizard = Host.open("rdesd_fzz_create");
        wizard.setValue("skssqq", Values.toDate("2023-01-01"));
        wizard.setValue("skssqz", Values.toDate("2023-12-31"));
        // Status goes into the cache by hand because step() reads it and OperationStatus.valueOf
        // fails on null; the cast needs FzzEditPlugin to be the first plugin, and
        // genTpDataWhenEdit fills the temporary data a step opening would.
        wizard.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        ((FzzEditPlugin) wizard.getPlugins().get(0)).genTpDataWhenEdit("100", "2023-01-01", "2023-12-31", wizard, wizard.getPageCache());
        return wizard;
    }

    /** What showInnerTbPage opens behind the licence check. */
    static View step(View wizard, int page) {
        // Step 5 opens as a plain form, steps 1 to 4 as bills.
        FormShowParameter p = page == 5 ? new FormShowParameter() : new BillShowParameter();
        p.setFormId("rdesd_fzz_step" + page);
        // The status comes from the wizard's cache, so wizard() must have set it first.
        String status = wizard.getPageCache().get("OperationStatus");
        p.setStatus(OperationStatus.valueOf(status));
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        params.put("version", wizard.getValue("version"));
        // rootPageId links the step to the wizard's page, whose cache step 2 later marks with
        // updatemap_step2_change.
        params.put("rootPageId", wizard.getPageId());
        params.put("totalsteps", 5);
        params.put("focuspage", String.valueOf(page));
        params.put("readonly", false);
        params.put("OperationStatus", status);
        p.setCustomParams(params);
        // focuspage is written before showing, so the wizard cache names the page just opened.
        wizard.getPageCache().put("focuspage", String.valueOf(page));
        wizard.showForm(p);
        return wizard.lastChild();
    }

    static List<DynamicObject> rows(String entity) {
        return Store.all(entity);
    }

    /**
     * Returns the first row whose field matches value by Values.eq, or null; dec then throws on
     * that null.
     */
    static DynamicObject one(String entity, String field, Object value) {
        for (DynamicObject o : Store.all(entity)) {
            if (Values.eq(o.get(field), value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * setScale(2) has no rounding mode, so an amount needing more than two decimals throws;
     * expected amounts must be exact to the cent.
     */
    static BigDecimal dec(String entity, String field, Object value, String amount) {
        return one(entity, field, value).getBigDecimal(amount).setScale(2);
    }

    @Test
    void stepOneListsProjectsAndStepTwoGathers() {
        // A cost type added and audited through its form after setup still shows up in step 2's
        // tree, under ZJTR.
        View type = Host.open("rdesd_cost_type");
        type.setValue("number", "ZJTR02");
        type.setValue("name", "Tools");
        type.setValue("parent", ZJTR);
        type.setValue("isleaf", true);
        type.invokeOperation("save");
        type.invokeOperation("audit");
        View wizard = wizard();
        View one = step(wizard, 1);
        DynamicObjectCollection projects = one.getModel().getEntryEntity("entryentity");
        assertEquals(2, projects.size());
        assertEquals(601L, projects.get(0).getDynamicObject("sbxm").getPkValue());

        // Step 2 gathers three rows: 901 and 903 through account 6601, 902 through 6602.
        View two = step(wizard, 2);
        List<DynamicObject> wft = rows("rdesd_fzzmx_wft_tp");
        assertEquals(3, wft.size(), wft.toString());
        String entered = String.valueOf(type.getModel().getDataEntity().getPkValue());
        assertEquals(String.valueOf(ZJTR), ((TreeView) two.getControl("expensetree")).findNode(entered).getParentid());
        kd.bos.list.BillList listed = two.getControl("pz_billlistap_tp");
        assertEquals(3, listed.getRows().size());
        // Clicking ZJTR narrows the list to rows of its leaves, here 902 only.
        two.treeNodeClick("expensetree", String.valueOf(ZJTR));
        assertEquals(1, listed.getRows().size());
        assertEquals(902L, listed.getRows().get(0).getLong("sourceid"));
        // The fthxz tab shows no rows at this point.
        two.tabSelected("tabap", "fthxz_tab");
        assertEquals(0, ((kd.bos.list.BillList) two.getControl("fthxz_billlistap_tp")).getRows().size());
        // Gathering marks step 2 as changed in the wizard's cache, which recalc reads later.
        assertEquals("Y", wizard.getPageCache().get("updatemap_step2_change"));
    }

    @Test
    void projectWithoutBaseProjectLeavesItsCostCentresVoucherToAllocate() {
        // Project 703 has no base project but cost centre 552, and voucher 905 of 80 has no
        // project but that cost centre, so it becomes a fourth gathered row with baseproject 0.
        yfxm(703L, 0L, 601L, "cost");
        DynamicObject project = Store.find("rdesd_yfxmxx", 703L);
        project.set("ysxmz", 552L);
        Store.save(project);
        costCentreVoucher(905L, 552L);
        step(wizard(), 2);
        DynamicObject gathered = one("rdesd_fzzmx_wft_tp", "sourceid", 905L);
        assertEquals(0L, gathered.getLong("baseproject"));
        assertEquals(4, rows("rdesd_fzzmx_wft_tp").size());
    }

    @Test
    void stepsThreeToFiveAllocateAndSummarise() {
        View wizard = wizard();
        step(wizard, 2);
        // 903 has no project, so the allocation rule's project-0 condition marks it as within
        // allocation and pending; 901 has a project and needs no allocation.
        DynamicObject unassigned = one("rdesd_fzzmx_wft_tp", "sourceid", 903L);
        assertEquals("1", unassigned.getString("withinallocate"));
        assertEquals("1", unassigned.getString("allocatestatus"));
        assertEquals("0", one("rdesd_fzzmx_wft_tp", "sourceid", 901L).getString("allocatestatus"));

        View three = step(wizard, 3);
        // Each ratio is weight over total weight: 3/(3+1) = 0.75 and 1/4 = 0.25.
        assertEquals(new BigDecimal("0.75"), dec("rdesd_fzz_ftbl_tp", "devproject", 701L, "shareratio"));
        assertEquals(new BigDecimal("0.25"), dec("rdesd_fzz_ftbl_tp", "devproject", 702L, "shareratio"));
        assertEquals(2, three.getModel().getEntryEntity("entryentity").size());

        View four = step(wizard, 4);
        // 903's 300 times each ratio gives 225 to 701 and 75 to 702, which keeps 702's pay type
        // capital.
        assertEquals(new BigDecimal("225.00"), dec("rdesd_fzz_fthz_tp", "yfxmxx", 701L, "ftamount"));
        assertEquals(new BigDecimal("75.00"), dec("rdesd_fzz_fthz_tp", "yfxmxx", 702L, "ftamount"));
        assertEquals("capital", one("rdesd_fzz_fthz_tp", "yfxmxx", 702L).getString("paytype"));
        four.tabSelected("tabap", "tabpage_result");
        assertEquals(2, four.getModel().getEntryEntity("entryentity").size());
        // The first row's amount link opens the detail report with showActual set.
        four.hyperLinkClick("entryentity", "ftamount", 0);
        FormShowParameter rpt = four.getShownForms().get(four.getShownForms().size() - 1);
        assertEquals("rdesd_fzz_detail_rpt", rpt.getFormId());
        assertEquals(Boolean.TRUE, rpt.getCustomParams().get("showActual"));

        View five = step(wizard, 5);
        // 601's ryrg is 1000 from 901 plus 225 allocated; 602's zjtr is 902's 400; the org's
        // jehjryrgxj adds 702's 75 to reach 1300.
        assertEquals(new BigDecimal("1225.00"), dec("rdesd_fzz_hz_entity_tp", "sbxm", 601L, "ryrg"));
        assertEquals(new BigDecimal("400.00"), dec("rdesd_fzz_hz_entity_tp", "sbxm", 602L, "zjtr"));
        assertEquals(new BigDecimal("1300.00"), dec("rdesd_fzz_hz_info_tp", "org", ORG, "jehjryrgxj"));
        // Step 5 opens a child whose own child is the declaration sheet, and its page id is kept
        // in the wizard cache.
        View sheet = five.lastChild().lastChild();
        assertEquals("bdtaxr_declare_new", sheet.getFormId());
        assertEquals(sheet.getPageId(), wizard.getPageCache().get("declarepageid"));
        String shown = sheet.getPageCache().get("showData");
        // showData keys take the form entity#row#field, with amounts as two-decimal strings.
        assertTrue(shown.contains("\"rdesd_fzz_hz_info#1#jehjryrgxj\":\"1300.00\""), shown);
        assertTrue(shown.contains("\"rdesd_fzz_hz_entity#2#ryrg\":\"1225.00\""), shown);
        // Clicking that cell drills into the detail report for sbxm 601, whose rows are V901 and
        // V903's share, adding up to 1225.
        sheet.cellClick("rdesd_fzz_hz_entity#2#ryrg");
        View drill = sheet.lastChild();
        assertEquals("rdesd_fzz_detail_rpt", drill.getFormId());
        assertEquals(601L, drill.getFormShowParameter().getCustomParams().get("sbxmId"));
        assertEquals("V901", drill.getReportRows().get(0).get("vouchercode"));
        assertEquals("V903", drill.getReportRows().get(1).get("vouchercode")); // V903's share split by ratio
        assertEquals(new BigDecimal("1225.00"), ((BigDecimal) drill.getReportRows().get(0).get("balancelocalcurrency"))
                .add((BigDecimal) drill.getReportRows().get(1).get("balancelocalcurrency")));

        // Node 3 of the project tree shows the capital rows, only 602 with 400.
        five.treeNodeClick("projecttree", "3");
        DynamicObjectCollection capital = five.lastChild().getModel().getEntryEntity("entryentity");
        assertEquals(1, capital.size());
        assertEquals(new BigDecimal("400.00"), capital.get(0).getBigDecimal("jehjzjtrxj").setScale(2));
    }

    @Test
    void projectEnteredThroughItsFormIsGatheredSplitAndReportedByItsPayType() {
        // Project four is entered through the yfxmxx form with pay type cost and cost centre 551,
        // and the pay type combo must offer cost.
        put("bd_project", 504L, "number", "P4", "name", "Project four", "createorg", ORG);
        View form = Host.open("rdesd_yfxmxx");
        form.setValue("number", "Y704");
        form.setValue("name", "Entered");
        form.setValue("baseproject", 504L);
        form.setValue("start", Values.toDate("2023-01-01"));
        form.setValue("gatherendtime", Values.toDate("2023-12-31"));
        form.setValue("sfkjjkc", "1");
        form.setValue("sbxmxxs", 601L);
        ComboProp payType = (ComboProp) form.getModel().getProperty("paytype");
        assertTrue(payType.getComboItems().stream().anyMatch(item -> "cost".equals(item.getValue())));
        form.setValue("paytype", "cost");
        form.setValue("ysxmz", 551L);
        assertTrue(form.invokeOperation("save").isSuccess());
        DynamicObject entered = Store.find("rdesd_yfxmxx", form.getModel().getDataEntity().getPkValue());
        entered.set("status", "C"); // what the audit does behind its licence check
        Store.save(entered);
        // Voucher 904 of 80 has no project and reaches the entered project through cost centre
        // 551.
        costCentreVoucher(904L, 551L);
        // Weight 4 for the entered project makes the total 3+1+4 = 8, so 903's 300 splits into
        // 112.50, 37.50 and 150.00.
        put("tdm_pro_apportion_detail", 0L, "taxorg", ORG, "startdate", Values.toDate("2023-05-01"), "enddate", Values.toDate("2023-05-31"),
                "devproject", entered.getPkValue(), "weight", new BigDecimal("4"), "sharetype", 5001L);
        View wizard = wizard();
        allSteps(wizard);
        // Saving writes the permanent entities that the ledger report reads.
        wizard.invokeOperation("save");

        ReportShowParameter detail = new ReportShowParameter();
        detail.setFormId("rdesd_fzz_mx_detail_rpt");
        // The report opens behind the licence check and is filtered to org 100, the full year,
        // item 601, version hsqj and pay type cost.
        View report = Host.open(detail, Fixture.behindLicence("rdesd_fzz_mx_detail_rpt"));
        report.setValue("taxorgfilter", ORG);
        report.setValue("startdate", Values.toDate("2023-01-01"));
        report.setValue("enddate", Values.toDate("2023-12-31"));
        report.setValue("sbxmfilter", 601L);
        report.setValue("versionfilter", "hsqj");
        report.setValue("paytypefilter", "cost");
        assertTrue(report.query());
        // Keys are voucher code/research project id; 702's 37.50 is capital and drops out under
        // the cost filter.
        Map<String, String> want = new java.util.TreeMap<>();
        want.put("V901/701", "1000.00");
        want.put("V903/701", "112.50"); // V903 split 3:1:4, the capital project's share left out
        want.put("V903/" + entered.getPkValue(), "150.00");
        want.put("V904/" + entered.getPkValue(), "80.00"); // gathered through the project's cost centre
        assertEquals(want, LedgerReportsBase.amounts(report.getReportRows()));
    }

    /**
     * Opens steps 2 to 5 in order, each building on the previous step's temporary data, and
     * returns step 5.
     */
    static View allSteps(View wizard) {
        for (int page = 2; page <= 4; page++) {
            step(wizard, page);
        }
        return step(wizard, 5);
    }

    /**
     * Selects rows in step 2's voucher list by their temporary-row ids; operations invoked on the
     * wizard act on this selection.
     */
    static void selectInStepTwo(View two, Object... pks) {
        ((kd.bos.list.BillList) two.getControl("pz_billlistap_tp")).putSelectedRows(pks);
    }

    @Test
    void setProjectAndNotDeductibleOnStepTwoRows() {
        View wizard = wizard();
        View two = step(wizard, 2);
        // The list selects by temporary-row id, not by voucher id.
        long row903 = one("rdesd_fzzmx_wft_tp", "sourceid", 903L).getLong("id");
        long row901 = one("rdesd_fzzmx_wft_tp", "sourceid", 901L).getLong("id");
        selectInStepTwo(two, row903);
        // The project dialog offers base projects 501 and 502 of org 100, not 503 of org 200.
        wizard.invokeOperation("edit_fyxm");
        View dialog = wizard.lastChild();
        assertEquals("rdesd_fyxm_dialog", dialog.getFormId());
        List<Long> offered = new ArrayList<>();
        for (DynamicObject o : dialog.f7Rows(dialog.f7("yfxmxx"))) {
            offered.add((Long) o.getPkValue());
        }
        assertEquals(java.util.Arrays.asList(501L, 502L), offered);
        // Picking 502 sets the row's research project to 702, its item to 602 and pay type to
        // capital, and clears its allocation flag now that it has a project.
        dialog.setValue("yfxmxx", 502L);
        dialog.click("btnok");
        DynamicObject set = Store.find("rdesd_fzzmx_wft_tp", row903);
        assertEquals(702L, set.getDynamicObject("yfxmxx").getPkValue());
        assertEquals(602L, set.getDynamicObject("sbxm").getPkValue());
        assertEquals("capital", set.getString("paytype"));
        assertEquals("0", set.getString("allocatestatus"));
        assertTrue(wizard.getSuccesses().contains("修改成功。"));

        // Marking both rows as not deductible succeeds once; repeating it finds nothing to change
        // and gives only a tip.
        selectInStepTwo(two, row901, row903);
        wizard.invokeOperation("bkjjkc_yes");
        assertTrue(Store.find("rdesd_fzzmx_wft_tp", row901).getBoolean("bkjjkc"));
        assertTrue(Store.find("rdesd_fzzmx_wft_tp", row903).getBoolean("bkjjkc"));
        assertTrue(wizard.getSuccesses().contains("不可加计扣除修改成功。"));
        wizard.invokeOperation("bkjjkc_yes");
        assertTrue(wizard.getTips().contains("没有数据需要修改。"));
        // bkjjkc_no clears the flag on 901 alone.
        selectInStepTwo(two, row901);
        wizard.invokeOperation("bkjjkc_no");
        assertEquals(false, Store.find("rdesd_fzzmx_wft_tp", row901).getBoolean("bkjjkc"));
    }

    @Test
    void saveCopiesTheDraftAndKeepsOne() {
        // After all steps, save writes one draft with the wizard's number in status A, plus 3
        // gathered rows, 2 allocation rows, 2 project rows and the summary, then returns to VIEW.
        View wizard = wizard();
        allSteps(wizard);
        wizard.invokeOperation("save");
        assertTrue(wizard.getSuccesses().contains("保存成功"), wizard.getAllMessages().toString());
        List<DynamicObject> drafts = rows("rdesd_draft_main");
        assertEquals(1, drafts.size());
        assertEquals(wizard.getValue("draftnumber"), drafts.get(0).getString("billno"));
        assertEquals("A", drafts.get(0).getString("billstatus"));
        assertEquals(3, rows("rdesd_fzzmx_wft").size());
        assertEquals(2, rows("rdesd_fzz_fthz").size());
        assertEquals(2, rows("rdesd_fzz_xm").size());
        assertEquals(new BigDecimal("1300.00"), dec("rdesd_fzz_hz_info", "org", ORG, "jehjryrgxj"));
        assertEquals(new BigDecimal("1225.00"), dec("rdesd_fzz_hz_entity", "sbxm", 601L, "ryrg"));
        assertEquals("VIEW", wizard.getPageCache().get("OperationStatus"));

        // Saving again in EDIT replaces rather than adds: still one draft and one summary info
        // row.
        wizard.getPageCache().put("OperationStatus", "EDIT");
        wizard.invokeOperation("save");
        assertEquals(1, rows("rdesd_draft_main").size());
        assertEquals(1, rows("rdesd_fzz_hz_info").size());
    }

    @Test
    void exportOneProjectsDetailLedger() throws Exception {
        View wizard = wizard();
        View five = allSteps(wizard);
        // Node 2 lists cost rows; clicking row 0 records item 601 with its pay type in
        // mxb_selected.
        five.treeNodeClick("projecttree", "2");
        View cost = five.lastChild();
        cost.entryRowClick("entryentity", 0);
        assertEquals("601#费用化", wizard.getPageCache().get("mxb_selected"));
        // Export waits for a confirmation and only answering Yes produces the download.
        wizard.invokeOperation("fzzmxbdc");
        assertTrue(wizard.getDownloads().isEmpty());
        wizard.answer(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(wizard.getSuccesses().contains("导出成功。"), wizard.getAllMessages().toString());
        String url = wizard.getDownloads().get(0);
        // Joins every cell of the first sheet into one string to look for the item number, voucher
        // code and amount.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            StringBuilder text = new StringBuilder();
            for (org.apache.poi.ss.usermodel.Row r : sheet) {
                for (org.apache.poi.ss.usermodel.Cell c : r) {
                    text.append(c.toString()).append('|');
                }
            }
            assertTrue(text.toString().contains("SB1"), text.toString());
            assertTrue(text.toString().contains("V901"), text.toString());
            assertTrue(text.toString().contains("1000"), text.toString());
        }
    }

    static String lastConfirm(View view) {
        return view.getConfirms().get(view.getConfirms().size() - 1).getMessage();
    }

    @Test
    void movingOnChecksDuplicatesSizesAndWhatIsLeftToAllocate() {
        // A second rule entry matches project 501, so voucher 901, already matched by account
        // 6601, is gathered twice and both rows get gjrepeatstatus 1.
        DynamicObject rule = Store.all("rdesd_rule_fygjlx").get(0);
        entry(rule, "costtype", 9002L, "paytype", "none", "table", 801L, "jsbl", BigDecimal.ONE, "conditionjson", cond("project", "501"));
        Store.save(rule); // voucher 901 is gathered by two rows
        View wizard = wizard();
        step(wizard, 2);
        List<DynamicObject> repeated = new ArrayList<>();
        for (DynamicObject r : rows("rdesd_fzzmx_wft_tp")) {
            if ("1".equals(r.getString("gjrepeatstatus"))) {
                repeated.add(r);
            }
        }
        assertEquals(2, repeated.size());
        // Duplicates block moving on with a confirm message.
        wizard.invokeOperation("next");
        assertEquals("存在数据重复，无法进入下一步，请调整费用归集规则。", lastConfirm(wizard));
        // Deleting both duplicates leaves 902 and 903.
        for (DynamicObject r : repeated) {
            assertEquals(901L, r.getLong("sourceid"));
            Store.delete("rdesd_fzzmx_wft_tp", r.getPkValue());
        }
        DynamicObject row = one("rdesd_fzzmx_wft_tp", "sourceid", 902L);
        // An amount this large blocks moving to step 3, and focuspage stays at 2.
        row.set("debitlocalcurrency", new BigDecimal("9999999999999.99"));
        Store.save(row);
        wizard.click("status3");
        assertEquals("存在“借方金额”或“贷方金额”数值过大的数据，无法进入下一步，请调整费用归集规则。", lastConfirm(wizard));
        assertEquals("2", wizard.getPageCache().get("focuspage"));
        row.set("debitlocalcurrency", new BigDecimal("400"));
        Store.save(row);
        // With 903 given project 501 nothing is left to allocate, so moving on only warns that
        // steps 3 and 4 will be empty; OK then moves to step 3.
        DynamicObject unassigned = one("rdesd_fzzmx_wft_tp", "sourceid", 903L);
        unassigned.set("baseproject", 501L);
        Store.save(unassigned);
        wizard.invokeOperation("next");
        assertEquals("第二步未存在需要进行分摊的数据，故第三步、第四步暂无数据。", lastConfirm(wizard));
        wizard.answer(kd.bos.form.MessageBoxResult.OK);
        assertEquals("3", wizard.getPageCache().get("focuspage"));
        // Clicking step 5 from step 3 does not move the page, while forward goes back to 2.
        wizard.click("status5");
        assertEquals("3", wizard.getPageCache().get("focuspage"));
        wizard.invokeOperation("forward");
        assertEquals("2", wizard.getPageCache().get("focuspage"));
    }

    @Test
    void recalcAsksFirstWhenStepTwoChanged() {
        View wizard = wizard();
        step(wizard, 2);
        // Removing the step-1 flag shows when recalc sets it; recalc asks first because step 2 has
        // set its change flag.
        wizard.getPageCache().remove("updatemap_step1_change");
        wizard.invokeOperation("recalc");
        assertTrue(lastConfirm(wizard).startsWith("重新计算将导致原有申报数据被清空且重新计算"));
        // No leaves the flag unset; Yes sets it, returns to step 1 and keeps EDIT.
        wizard.answer(kd.bos.form.MessageBoxResult.No);
        assertEquals(null, wizard.getPageCache().get("updatemap_step1_change"));
        wizard.invokeOperation("recalc");
        wizard.answer(kd.bos.form.MessageBoxResult.Yes);
        assertEquals("Y", wizard.getPageCache().get("updatemap_step1_change"));
        assertEquals("1", wizard.getPageCache().get("focuspage"));
        assertEquals("EDIT", wizard.getPageCache().get("OperationStatus"));

        // With no research projects and no step-2 change flag, recalc reports an error at once
        // without asking.
        for (DynamicObject yf : rows("rdesd_yfxmxx")) {
            Store.delete("rdesd_yfxmxx", yf.getPkValue());
        }
        wizard.getPageCache().remove("updatemap_step2_change");
        wizard.invokeOperation("recalc");
        assertTrue(wizard.getErrors().contains("研发项目信息为空，无需编制辅助账。"));
    }

    @Test
    void cancelEditOfANeverSavedDraftClosesTheWizard() {
        // The draft was never saved, so cancelling edit warns about changes, and Yes closes the
        // wizard.
        View wizard = wizard();
        step(wizard, 2);
        wizard.invokeOperation("cancel_edit");
        assertTrue(lastConfirm(wizard).startsWith("检测到您有更改内容"));
        wizard.answer(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(wizard.isClosed());
    }
}
