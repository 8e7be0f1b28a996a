/*
 * Checks the R&D discount declaration: its edit page, the query list and the delete operation
 * plugin. Opening the edit page throws the refusal only after the page has chosen the org, period,
 * version and bill number, so openRefused catches it and returns that page. behindCheck then runs
 * the template lookup, declaration query, request building, compute and updateCells steps by hand,
 * using the page cache values, so that the cell values can be asserted. setUp seeds three taxpayer
 * orgs and draft mains for orgs 100 and 200. seedLedger and seedRules add ledger, asset, rate and
 * access-rule data for the tests that need it.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.*;
import static standin.Values.toDate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.View;

class DiscountsInfoDeclarationTest {
    /**
     * Model id used both to find the template and as the request model id.
     */
    static final long TSD = MultiTableEnum.TSD001.getModelId();
    /**
     * Set by each setUp and used by seedLedger, bind and declaration to attach their records to
     * the same template.
     */
    long templateId;

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        for (long org : new long[]{100L, 200L, 300L}) {
            put("bos_org", org, "number", "O" + org, "name", "Org " + org);
            put("bastax_taxorg", org, "number", "O" + org, "name", "Org " + org);
            put("tctb_tax_main", 0L, "orgid", org, "istaxpayer", true, "registertime", toDate("2023-04-15"));
        }
        // Org 100's draft covers all of 2023 with version "hsqj", and org 200's draft ends on
        // 2023-09-30 with "dsyj"; the opened pages take these periods.
        put("rdesd_draft_main", 0L, "taxorg", 100L, "startdate", toDate("2023-01-01"), "enddate", toDate("2023-12-31"), "version", "hsqj", "billstatus", "C");
        put("rdesd_draft_main", 0L, "taxorg", 200L, "startdate", toDate("2023-01-01"), "enddate", toDate("2023-09-30"), "version", "dsyj", "billstatus", "C");
        templateId = MultiDiTemplateHelper.getTemplateByConfig(TSD, "rdesd_yhmx", null, null, null).getLong("id");
    }

    /**
     * kv holds key and value pairs in turn, and the page id is fixed so that Host.page can return
     * the same page after the open throws.
     */
    static FormShowParameter param(String page, Object... kv) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rdesd_yhmxb_declare");
        p.setPageId(page);
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        p.setCustomParams(m);
        return p;
    }

    /** Opens the form: the licence refusal stops loadData inside isValidDates; the opened page is returned. */
    static View openRefused(String page, String org, String version) {
        KDBizException ex = assertThrows(KDBizException.class, () -> Host.open(param(page, "orgid", org, "version", version)));
        assertEquals("组织Org " + org + "未激活税务云专业许可。", ex.getMessage());
        return Host.page(page);
    }

    /** What the declaration base does right behind isValidDates, with the values it passes. */
    static Map<String, String> behindCheck(View v) {
        DiscountsInfoDeclarationEditMultiPlugin pl = (DiscountsInfoDeclarationEditMultiPlugin) v.getPlugins().get(0);
        String org = v.getPageCache().get("orgid");
        String q = v.getPageCache().get("skssqq");
        String z = v.getPageCache().get("skssqz");
        // The org's tax configuration must pass for the period before any data is computed.
        assertTrue(pl.checkOrgTaxConfig(org, q, z));
        DynamicObject t = MultiDiTemplateHelper.getTemplateByConfig(TSD, pl.getTemplateType(), org, toDate(q), toDate(z));
        DynamicObject main = YbnsrService.queryMultiDeclareMain("tpo_declare_main_tsd", Long.valueOf(org), pl.getTemplateType(), q, z,
                pl.getDeclareMainQueryParams());
        DeclareRequestModel r = new DeclareRequestModel();
        r.setModelId(TSD);
        r.setOrgId(Long.valueOf(org));
        r.setTemplateType(pl.getTemplateType());
        r.setTemplateId(t.getLong("id"));
        r.setSheetName(t.getString("name"));
        r.setSkssqq(q);
        r.setSkssqz(z);
        // With no existing declaration main the request is a refresh and carries no id.
        r.setRefresh(main == null);
        r.setId(main == null ? null : main.getLong("id"));
        r.setBillNo(v.getPageCache().get("billno"));
        // The plugin may return a changed request, so the result replaces r before extended
        // parameters are added and compute runs.
        r = pl.setRequestModel(r);
        MultiDeclareReportDataServiceHelper.handOnExtendParams(r);
        Map<String, String> data = MultiDeclareReportDataServiceHelper.compute(r);
        // The serialized request goes into both the page cache and the custom params, then the
        // computed cells are written to the sheet named by the template.
        v.getPageCache().put("declareRequestData", JSON.toJSONString(r));
        v.getFormShowParameter().getCustomParams().put("declareRequestData", JSON.toJSONString(r));
        pl.updateCells(data, r.getSheetName());
        return data;
    }

    /** Fetch rules of the template: cost rules named by cost id, and direct cells. */
    void seedLedger() {
        // The first two rules are named by cost id, 56 and 57, and fetch their cell; the rest are
        // named by the cell itself. Each gets a report item, a fetch rule with formula {P[cell]}
        // and a template binding.
        String[][] rules = {{"56", "yhmxb_ryrgfy#yhmxb_je"}, {"57", "yhmxb_zjtrfy#yhmxb_je"},
                {"yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl", null}, {"yhmxb_bnfyhje#yhmxb_je", null},
                {"yhmxb_bnxcwxzctxe#yhmxb_je", null}, {"yhmxb_yqndxcwxzcbntxe#yhmxb_je", null}, {"yhmxb_jjkcbl#yhmxb_je", null}};
        for (String[] r : rules) {
            String cell = r[1] == null ? r[0] : r[1];
            long item = put("bdtaxr_reportitem", 0L, "number", cell).getLong("id");
            long rule = put("tpo_rule_fetch", 0L, "name", r[0], "formula", "{P[" + cell + "]}", "datatype", "number").getLong("id");
            put("tpo_template_rule_fetch", 0L, "template", templateId, "reportitem", item, "formula", rule);
        }
        Date q = toDate("2023-01-01");
        Date z = toDate("2023-12-31");
        put("rdesd_sbxmxx", 901L, "number", "SB1", "enable", "1", "status", "C");
        put("rdesd_sbxmxx", 902L, "number", "SB2", "enable", "1", "status", "C");
        // Two summary rows for declaration projects 901 and 902; the expected project count of 2
        // equals these two rows.
        put("rdesd_fzz_hz_entity", 0L, "org", 100L, "skssqq", q, "skssqz", z, "sbxm", 901L, "wcqk", "已完成", "zclx", "费用化");
        put("rdesd_fzz_hz_entity", 0L, "org", 100L, "skssqq", q, "skssqz", z, "sbxm", 902L, "wcqk", "未完成", "zclx", "资本化");
        put("rdesd_fzz_zc", 0L, "org", 100L, "skssqq", q, "skssqz", z, "sbxm", 901L);
        put("rdesd_fzz_zc", 0L, "org", 100L, "skssqq", q, "skssqz", z, "sbxm", 902L);
        // Cost 56 has 1000 expense and 500 capital in rdesd_fzz_fthz plus 200 expense in
        // rdesd_fzzmx_yft, so the expected 1200 for its cell is 1000 + 200, the expense amounts
        // only.
        put("rdesd_fzz_fthz", 0L, "taxorg", 100L, "skssqq", q, "skssqz", z, "cost", 56L, "sbxm", 901L, "yfxmxx", 801L, "paytype", "expense", "ftamount", bd("1000"));
        put("rdesd_fzz_fthz", 0L, "taxorg", 100L, "skssqq", q, "skssqz", z, "cost", 56L, "sbxm", 902L, "yfxmxx", 802L, "paytype", "capital", "ftamount", bd("500"));
        put("rdesd_fzz_fthz", 0L, "taxorg", 100L, "skssqq", q, "skssqz", z, "cost", 57L, "sbxm", 901L, "yfxmxx", 801L, "paytype", "expense", "ftamount", bd("300"));
        put("rdesd_fzzmx_yft", 0L, "taxorg", 100L, "skssqq", q, "skssqz", z, "cost", 56L, "sbxm", 901L, "yfxmxx", 801L, "paytype", "expense", "balancelocalcurrency", bd("200"));
        put("rdesd_fzzmx_yft", 0L, "taxorg", 100L, "skssqq", q, "skssqz", z, "cost", 57L, "sbxm", 902L, "yfxmxx", 802L, "paytype", "capital", "balancelocalcurrency", bd("77"));
        // Source of the expected 1500 and 400 summary cells.
        put("rdesd_fzz_hz_info", 0L, "org", 100L, "skssqq", q, "skssqz", z, "fyhjjkcxj", bd("1500"), "zbhjjkcxj", bd("400"));
        // A1 starts in 2023 and A0 in 2021, so the expected cells split as 30 + 20 = 50 for A1 and
        // 45 for A0.
        put("tdm_asset_data", 0L, "taxorg", 100L, "assetcode", "A1", "startdate", toDate("2023-03-01"), "rdaddition", "1", "enable", "1");
        put("tdm_asset_data", 0L, "taxorg", 100L, "assetcode", "A0", "startdate", toDate("2021-03-01"), "rdaddition", "1", "enable", "1");
        put("rdesd_kjjkc_taxctx", 0L, "taxcorg", 100L, "org", 100L, "assetcode", "A1", "accountingperiod", toDate("2023-06-30"), "taxcurrentkjjamount", bd("30"));
        put("rdesd_kjjkc_taxctx", 0L, "taxcorg", 100L, "org", 100L, "assetcode", "A1", "accountingperiod", toDate("2023-12-31"), "taxcurrentkjjamount", bd("20"));
        put("rdesd_kjjkc_taxctx", 0L, "taxcorg", 100L, "org", 100L, "assetcode", "A0", "accountingperiod", toDate("2023-12-31"), "taxcurrentkjjamount", bd("45"));
        DynamicObject rate = Meta.newObject("tctb_deduction_rate");
        rate.set("taxorg", 100L);
        // Rate 75 covers January to March 2023 and 100 covers April onward; the expected 93.75
        // equals (3 × 75 + 9 × 100) / 12.
        addRow(rate, "entryentity", "rate", bd("75"), "datestart", toDate("2018-01-01"), "dateend", toDate("2023-03-31"));
        addRow(rate, "entryentity", "rate", bd("100"), "datestart", toDate("2023-04-01"), "dateend", toDate("2099-12-31"));
        Store.save(rate);
    }

    /** Access rules: a private rule of org 100, public rules shared to it by a scheme, and report-item bindings. */
    void seedRules() {
        // Source 811 reads rdesd_fzzmx_yft and 812 reads rdesd_fzz_fthz, both keyed by taxorg and
        // skssqz; fields 821 and 822 are their amount columns.
        put("tctb_custom_datasource", 811L, "name", "rdesd_fzzmx_yft", "orgstate", "taxorg", "datestate", "skssqz");
        put("tctb_custom_datasource", 812L, "name", "rdesd_fzz_fthz", "orgstate", "taxorg", "datestate", "skssqz");
        put("tctb_datasource_field", 821L, "fieldname", "balancelocalcurrency");
        put("tctb_datasource_field", 822L, "fieldname", "ftamount");
        // r1 is org 100's private rule for project 701 on the yft source, while r2 (project 702)
        // and r3 (project 701 again) are org 200's public rules on the fthz source that the scheme
        // shares to org 100. The fourth rule has a different report type.
        long r1 = rule(100L, "private", 701L, "yfjjyhmxb", 811L, 821L);
        long r2 = rule(200L, "public", 702L, "yfjjyhmxb", 812L, 822L);
        long r3 = rule(200L, "public", 701L, "yfjjyhmxb", 812L, 822L);
        rule(100L, "private", 703L, "gxyhmxb", 812L, 822L);
        DynamicObject scheme = Meta.newObject("rdesd_gq_sharing_scheme");
        scheme.set("enable", "1");
        addRow(scheme, "orgentity", "org", 100L);
        addRow(scheme, "ruleentity", "rule", r2);
        addRow(scheme, "ruleentity", "rule", r3);
        Store.save(scheme);
        // Projects are bound to cells: the expected 277.00 for the 701 cell is org 100's yft total
        // 200 + 77, the amount that private r1 fetches, and 1800.00 for the 702 cell is the fthz
        // total 1000 + 500 + 300.
        bind(701L, "yhmxb_zjtrfy#yhmxb_je");
        bind(702L, "yhmxb_qtxgfy#yhmxb_je");
        bind(703L, "yhmxb_ryrgfy#yhmxb_je");
        assertTrue(r1 > 0);
    }

    long rule(long org, String type, long project, String report, long table, long field) {
        DynamicObject r = Meta.newObject("rdesd_accessconfig");
        r.set("org", org);
        r.set("ruletype", type);
        r.set("accessproject", project);
        r.set("reporttype", report);
        r.set("enable", "1");
        r.set("name", type + project);
        addRow(r, "entryentity", "table", table, "amountfield", field);
        // Store.save returns the stored object, whose generated id is handed back.
        return Store.save(r).getLong("id");
    }

    void bind(long project, String cell) {
        long item = put("bdtaxr_reportitem", 0L, "number", cell).getLong("id");
        put("tpo_template_rule_fetch", 0L, "template", templateId, "accessproject", project, "reportitem", item);
    }

    static java.math.BigDecimal bd(String s) {
        return new java.math.BigDecimal(s);
    }

    static void addRow(DynamicObject o, String entry, Object... kv) {
        DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
    }

    /**
     * Each declaration is saved in status "A" with the setUp template; the version is stored as
     * accountsettype.
     */
    DynamicObject declaration(long org, String from, String to, String version, String billno) {
        return put("tpo_declare_main_tsd", 0L, "org", org, "skssqq", toDate(from), "skssqz", toDate(to), "templatetype", "rdesd_yhmx",
                "templateid", templateId, "accountsettype", version, "billno", billno, "billstatus", "A");
    }

    static DiscountsInfoDeclarationEditMultiPlugin plugin(View v) {
        return (DiscountsInfoDeclarationEditMultiPlugin) v.getPlugins().get(0);
    }

    @Test
    void prepareShowsTheRefusalAfterPickingOrgPeriodVersionAndBillNo() {
        // An existing hsqj declaration of org 100 makes the page take its version, its end date
        // and its bill number "YH-100", even though "dsyj" was requested.
        declaration(100L, "2023-01-01", "2023-12-31", "hsqj", "YH-100");
        View v = openRefused("y1", "100", "dsyj");
        assertEquals("hsqj", v.getValue("version"));
        assertEquals(toDate("2023-12-31"), v.getValue("skssqz"));
        assertEquals("YH-100", v.getValue("billno"));
        // Org 200 has no declaration, so the end date comes from its draft and a new bill number
        // is generated.
        View w = openRefused("y2", "200", "dsyj");
        assertEquals(toDate("2023-09-30"), w.getValue("skssqz"));
        assertEquals("RDESD_YHMXB_QUERY_LIST-00001", w.getValue("billno"));
        // Once the store is cleared no draft exists, so the page shows an error instead of
        // throwing the refusal.
        Store.clear();
        View none = Host.open(param("y3", "orgid", "100", "version", "hsqj"));
        assertEquals("无可用辅助账信息。", none.getErrors().get(0));
    }

    @Test
    void cellsAreFilledFromLedgerAssetsRateRulesAndTemplateParams() {
        seedLedger();
        seedRules();
        long yj = declaration(100L, "2023-01-01", "2023-09-30", "dsyj", "YJ-1").getLong("id");
        Map<String, String> cells = behindCheck(openRefused("y1", "100", "hsqj"));
        assertEquals("1200", cells.get("yhmxb_ryrgfy#yhmxb_je"));
        assertEquals("277.00", cells.get("yhmxb_zjtrfy#yhmxb_je"));
        assertEquals("1800.00", cells.get("yhmxb_qtxgfy#yhmxb_je"));
        assertEquals("2", cells.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl"));
        assertEquals("1500", cells.get("yhmxb_bnfyhje#yhmxb_je"));
        assertEquals("400", cells.get("yhmxb_bnzbhje#yhmxb_je"));
        assertEquals("50", cells.get("yhmxb_bnxcwxzctxe#yhmxb_je"));
        assertEquals("45", cells.get("yhmxb_yqndxcwxzcbntxe#yhmxb_je"));
        assertEquals("93.75", cells.get("yhmxb_jjkcbl#yhmxb_je"));
        assertEquals("hsqj", cells.get("yhmxb_bb#yhmxb_jczl"));
        // The id of org 100's earlier dsyj declaration is put into the cell; for org 200 the cell
        // is "0" and the cost cell stays empty.
        assertEquals(String.valueOf(yj), cells.get("yhmxb_yjsbbid#yhmxb_jczl"));
        assertEquals("0.3333333333", cells.get("yhmxb_jsbl#yhmxb_jczl"));
        Map<String, String> dsyj = behindCheck(openRefused("y2", "200", "dsyj"));
        assertEquals("0", dsyj.get("yhmxb_yjsbbid#yhmxb_jczl"));
        assertNull(dsyj.get("yhmxb_ryrgfy#yhmxb_je"));
    }

    @Test
    void ruleEngineAddsTheSummaryGroupMembersAmounts() {
        seedRules();
        // Org 200 gets its own private rule for project 701, and the group puts orgs 100 and 200
        // together, so the expected 30.00 equals 7 from org 100 plus 23 from org 200.
        rule(200L, "private", 701L, "yfjjyhmxb", 811L, 821L);
        put("rdesd_fzzmx_yft", 0L, "taxorg", 200L, "skssqq", toDate("2023-01-01"), "skssqz", toDate("2023-12-31"), "balancelocalcurrency", bd("23"));
        put("rdesd_fzzmx_yft", 0L, "taxorg", 100L, "skssqq", toDate("2023-01-01"), "skssqz", toDate("2023-12-31"), "balancelocalcurrency", bd("7"));
        DynamicObject group = Meta.newObject("tctb_orggroup");
        group.set("taxtype", "qysds");
        group.set("status", "2");
        group.set("effectdate", toDate("2020-01-01"));
        group.set("invaliddate", toDate("2099-12-31"));
        addRow(group, "orgrow", "orgid", 100L, "declaration", "2");
        addRow(group, "orgrow", "orgid", 200L, "declaration", "3");
        Store.save(group);
        assertEquals("30.00", behindCheck(openRefused("y1", "100", "hsqj")).get("yhmxb_zjtrfy#yhmxb_je"));
    }

    @Test
    void saveChecksLedgerAndRatioThenStoresTotals() {
        View v = openRefused("y1", "100", "hsqj");
        // Saving through the operation throws the refusal, so the test calls the plugin's save
        // directly after behindCheck.
        KDBizException refused = assertThrows(KDBizException.class, () -> v.invokeOperation("save"));
        assertEquals("组织Org 100未激活税务云专业许可。", refused.getMessage());
        behindCheck(v);
        DiscountsInfoDeclarationEditMultiPlugin pl = plugin(v);
        pl.save();
        assertEquals("加计扣除比例及计算方法不能为空。", v.getErrors().get(0));
        Map<String, String> edit = new HashMap<>();
        edit.put("yhmxb_jjkcbljff#yhmxb_jczl", "1");
        edit.put("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl", "3");
        edit.put("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je", "1,000");
        edit.put("yhmxb_jdnxsyfhdzjxccp#yhmxb_je", "200");
        edit.put("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je", "300");
        edit.put("yhmxb_bnyffyjjkcze#yhmxb_je", "880.5");
        pl.updateCells(edit, "yhmxb");
        // The stored totals follow the edited cells: xmzs is 3 from the project count cell,
        // kjjkcje is 500 = 200 + 300, and jjje is 880.5.
        pl.save();
        DynamicObject main = Store.all("tpo_declare_main_tsd").get(0);
        assertEquals(3, main.getInt("xmzs"));
        assertEquals(0, bd("500").compareTo(main.getBigDecimal("kjjkcje")));
        assertEquals(0, bd("880.5").compareTo(main.getBigDecimal("jjje")));
        assertEquals("hsqj", main.getString("accountsettype"));
        assertEquals("RDESD_YHMXB_QUERY_LIST-00001", main.getString("billno"));
        assertEquals("1", MultiDeclareReportDataServiceHelper.query("tpo_declare_detail_tsd", main.getLong("id")).get("yhmxb_jjkcbljff#yhmxb_jczl"));

        View w = openRefused("y2", "200", "dsyj");
        behindCheck(w);
        DynamicObject draft = Store.all("rdesd_draft_main").get(1);
        // Putting org 200's draft back to status "A" makes save refuse with the ledger error and
        // store no second main.
        draft.set("billstatus", "A");
        Store.save(draft);
        plugin(w).save();
        assertEquals("Org 200 2023-01-01 2023-09-30辅助账未创建，请先编制辅助账。", w.getErrors().get(0));
        assertEquals(1, Store.all("tpo_declare_main_tsd").size());
    }

    @Test
    void drillIntoCellsOpensCostGridOrLedgerSummary() {
        seedLedger();
        View v = openRefused("y1", "100", "hsqj");
        behindCheck(v);
        View sheet = v.lastChild();
        sheet.cellClick("yhmxb_ryrgfy#yhmxb_je");
        View grid = sheet.lastChild();
        assertEquals("rdesd_yhmxb_xzqs_dialog", grid.getFormId());
        // The cost grid is keyed by the fetch rule name "56"; its expense row adds 1000 from fthz
        // and 200 from yft into 1200, and the capital row shows 500.
        assertEquals("56", grid.getFormShowParameter().getCustomParams().get("costid"));
        assertEquals("hsqj", grid.getFormShowParameter().getCustomParams().get("version"));
        DynamicObjectCollection rows = grid.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("expense", rows.get(0).getString("paytype"));
        assertEquals(901L, rows.get(0).getLong("sbxm.id"));
        assertEquals(0, bd("1200").compareTo(rows.get(0).getBigDecimal("balancelocalcurrency")));
        assertEquals("capital", rows.get(1).getString("paytype"));
        assertEquals(0, bd("500").compareTo(rows.get(1).getBigDecimal("balancelocalcurrency")));

        sheet.cellClick("yhmxb_bnfyhje#yhmxb_je");
        View hz = sheet.lastChild();
        assertEquals("rdesd_yhmxb_fzzhz_dialog", hz.getFormId());
        DynamicObject row = hz.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(0, bd("1500").compareTo(row.getBigDecimal("fyhjjkcxj")));
        assertEquals(0, bd("400").compareTo(row.getBigDecimal("zbhjjkcxj")));
        assertEquals(toDate("2023-12-31"), row.getDate("skssqz"));

        // A declaration with datatype "2" under the page's bill number makes the next drill pass
        // that datatype on, and the dialog then shows no rows.
        DynamicObject main = declaration(100L, "2023-01-01", "2023-12-31", "hsqj", v.getPageCache().get("billno"));
        main.set("datatype", "2");
        Store.save(main);
        sheet.cellClick("yhmxb_bnzbhje#yhmxb_je");
        assertEquals("2", sheet.lastChild().getFormShowParameter().getCustomParams().get("datatype"));
        assertTrue(sheet.lastChild().getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void listRunsOperationsAndOpensTheEditPageWithItsVersion() {
        View fresh = Host.list("rdesd_yhmxb_query_list");
        // "new" throws the refusal, but the edit page has already been shown, with org 100's
        // defaults and a generated bill number.
        assertThrows(KDBizException.class, () -> fresh.invokeOperation("new"));
        View created = Host.page(fresh.getShownForms().get(0).getPageId());
        assertEquals(100L, ((DynamicObject) created.getValue("org")).getPkValue());
        assertEquals(toDate("2023-12-31"), created.getValue("skssqz"));
        assertEquals("hsqj", created.getValue("version"));
        assertEquals("RDESD_YHMXB_QUERY_LIST-00001", created.getValue("billno"));
        long a = declaration(100L, "2023-01-01", "2023-12-31", "hsqj", "YH-1").getLong("id");
        long b = declaration(200L, "2023-01-01", "2023-09-30", "dsyj", "YH-2").getLong("id");
        put("tpo_declare_main_tsd", 0L, "org", 100L, "templatetype", "hnte_fzzhz", "billno", "GX-1");
        View list = Host.list("rdesd_yhmxb_query_list");
        // Only the two rdesd_yhmx mains are listed; the "hnte_fzzhz" main is left out.
        assertEquals(2, list.getListRows().size());
        list.select(a, b);
        assertTrue(list.invokeOperation("submit").isSuccess());
        assertEquals("B", Store.find("tpo_declare_main_tsd", a).getString("billstatus"));
        assertEquals("B", Store.find("tpo_declare_main_tsd", b).getString("billstatus"));
        assertTrue(list.getSuccesses().contains("操作成功。"));
        // The link click on row 1 throws as well, but the form it shows already carries org 200
        // and version "dsyj".
        assertThrows(KDBizException.class, () -> list.hyperLinkClick("billlistap", "billno", 1));
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("rdesd_yhmxb_declare", shown.getFormId());
        assertEquals("dsyj", shown.getCustomParams().get("version"));
        assertEquals("200", shown.getCustomParams().get("orgid"));
    }

    @Test
    void deleteIsRefusedPerOrgAndDeletesBehindTheCheck() {
        long a = declaration(100L, "2023-01-01", "2023-12-31", "hsqj", "YH-1").getLong("id");
        long b = declaration(200L, "2023-01-01", "2023-09-30", "dsyj", "YH-2").getLong("id");
        put("tpo_declare_detail_tsd", 0L, "entryid", a, "cellnumber", "yhmxb_ryrgfy#yhmxb_je", "value", "1");
        View list = Host.list("rdesd_yhmxb_query_list");
        list.select(a, b);
        OperationResult r = list.invokeOperation("delete");
        // The delete gives one error per selected org and removes nothing; calling the delete
        // plugin's beginOperationTransaction directly then removes both mains and their detail
        // row.
        assertFalse(r.isSuccess());
        assertEquals(2, r.getAllErrorOrValidateInfo().size());
        assertEquals("组织Org 100未激活税务云专业许可。", r.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(2, list.getListRows().size());
        DynamicObject[] rows = {Store.find("rdesd_yhmxb_query_list", a), Store.find("rdesd_yhmxb_query_list", b)};
        new kd.taxc.rdesd.opplugin.yhmxb.DiscountsTnfoDelete().beginOperationTransaction(new BeginOperationTransactionArgs("delete", rows));
        assertTrue(Store.all("tpo_declare_main_tsd").isEmpty());
        assertTrue(Store.all("tpo_declare_detail_tsd").isEmpty());
    }
}
