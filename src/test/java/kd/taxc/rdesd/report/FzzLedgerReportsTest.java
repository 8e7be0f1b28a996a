/*
 * Seeds one org's ledger with assigned rows, per-project rows, ratio rows for p1 and p2 and two
 * unassigned voucher lines, then opens each ledger report through Host and checks the rows it
 * returns. The @BeforeEach seed runs before every test, so each test starts from the same store,
 * and only the last test edits it. V003's 100.10 is expected to be split over p1 and p2 at 0.35
 * and 0.65, while V006 is expected to be left out.
 */
package kd.taxc.rdesd.report;

import static kd.taxc.rdesd.Fixture.behindLicence;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.Host;
import standin.Store;
import standin.View;

/** The super-deduction ledger reports over one org's 2024 ledger: assigned rows plus one voucher split 1:2 over two projects. */
class FzzLedgerReportsTest extends LedgerReportsBase {
    /**
     * Cost-type ids used as precost or cost on the seeded lines; V004 uses ZJTR as its precost,
     * and V005 uses JNJG as its cost with a zero precost.
     */
    private static final long RYRG = 1479576621030630400L;
    private static final long ZJTR = 1479577217041228800L;
    private static final long JNJG = 1479593847993459712L;

    @BeforeEach
    void seed() {
        yft("V001", RYRG, 401L, p1, "1000.00");
        yft("V002", RYRG, 401L, p2, "500.00");
        yft("V004", ZJTR, 402L, p2, "200.00");
        yft("V005", 0L, JNJG, p1, "300.00"); // a cost type with no parent
        // Each project gets a row tying it to sbxm with pay type cost under precost RYRG and cost
        // 401, the same pair that the unassigned lines carry.
        for (long p : new long[]{p1, p2}) {
            put("rdesd_fzz_fthz", 0L, period("yfxmxx", p, "sbxm", sbxm, "paytype", "cost", "precost", RYRG, "cost", 401L));
        }
        // The ratios sum to 1, so V003's 100.10 splits as 35.035 and 65.065 before rounding.
        ftbl(p1, "0.35");
        ftbl(p2, "0.65");
        // a line that no allocation rule matched is left out, not a reason to lose the others
        put("rdesd_fzzmx_wft", 0L, period("precost", RYRG, "cost", 401L, "paytype", "cost", "withinallocate", "1", "bkjjkc", false,
                "baseproject", 0L, "version", "hsqj", "month", 202403, "costcenter", 501L, "vouchercode", "V006",
                "voucherdate", DateUtils.stringToDate2("2024-03-20", "yyyy-MM-dd"),
                "balancelocalcurrency", new BigDecimal("50.00")));
        // The ftbl rows carry rule R1, month 202403 and cost center 501, and this line matches
        // those; the tests expect it in every listing, split over both projects.
        put("rdesd_fzzmx_wft", 0L, period("precost", RYRG, "cost", 401L, "paytype", "cost", "withinallocate", "1", "bkjjkc", false,
                "baseproject", 0L, "version", "hsqj", "month", 202403, "costcenter", 501L, "ftrule", "R1#R2",
                "voucherdate", DateUtils.stringToDate2("2024-03-20", "yyyy-MM-dd"), "vouchercode", "V003", "voucherrow", "1",
                "debitlocalcurrency", new BigDecimal("100.10"), "creditlocalcurrency", BigDecimal.ZERO,
                "balancelocalcurrency", new BigDecimal("100.10")));
    }

    @Test
    void drillDownGivesAssignedAndSplitVoucherLines() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", String.valueOf(org));
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-12-31");
        // A cell ending in ryrg is expected to list only the RYRG lines V001, V002 and V003, so
        // V004 and V005 must not appear.
        params.put("cellid", "rdesd_fzz_hz_entity#1#ryrg");
        params.put("sbxmId", sbxm);
        params.put("zclx", "cost");
        params.put("wcqk", "");
        params.put("needWxft", true);
        params.put("showActual", true);
        View view = Host.open(report("rdesd_fzz_detail_rpt", params));
        Map<String, String> got = amounts(view.getReportRows());
        Map<String, String> want = new TreeMap<>();
        want.put("V001/" + p1, "1000.00");
        want.put("V002/" + p2, "500.00");
        // 35.035 rounds half up to 35.04, and p2's 65.06 is the remainder 100.10 - 35.04, so the
        // two shares add back to exactly 100.10.
        want.put("V003/" + p1, "35.04");
        want.put("V003/" + p2, "65.06");
        assertEquals(want, got);
        // Every row must echo the requested zclx as paytype and the requested sbxm.
        for (Map<String, Object> row : view.getReportRows()) {
            assertEquals("cost", row.get("paytype"));
            assertEquals(sbxm, ((Number) row.get("sbxm")).longValue());
        }
        // Switching the cell to jnjg yields only V005, whose precost is 0 and whose cost is JNJG.
        params.put("cellid", "rdesd_fzz_hz_entity#1#jnjg");
        assertEquals("{V005/" + p1 + "=300.00}", amounts(Host.open(report("rdesd_fzz_detail_rpt", params)).getReportRows()).toString());
    }

    @Test
    void ledgerSheetSpreadsEachVoucherLineOverItsExpenseColumn() {
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", org);
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-12-31");
        params.put("sbxm", sbxm);
        params.put("wcqk", "");
        params.put("zclx", "cost");
        View view = Host.open(report("rdesd_mxb_rpt", params));
        // The header field xmmc must hold the record whose key is sbxm.
        assertEquals(sbxm, ((DynamicObject) view.getValue("xmmc")).getPkValue());
        List<Map<String, Object>> rows = view.getReportRows();
        // Six rows are expected: V001, V002, V004, V005 and the two V003 shares; V006 is absent.
        assertEquals(6, rows.size());
        // Used as a sorted set of voucher/total keys, so the final check does not depend on row
        // order.
        Map<String, String> ryrg = new TreeMap<>();
        for (Map<String, Object> row : rows) {
            BigDecimal total = (BigDecimal) row.get("kjpzjz");
            BigDecimal columns = BigDecimal.ZERO;
            for (String c : new String[]{"ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg"}) {
                columns = columns.add((BigDecimal) row.get(c));
            }
            // compareTo is used because BigDecimal.equals also compares scale, and 300 against
            // 300.00 would fail.
            assertEquals(0, total.compareTo(columns));
            if (((BigDecimal) row.get("ryrg")).signum() != 0) {
                ryrg.put(row.get("vouchercode") + "/" + total, "");
            } else if (((BigDecimal) row.get("jnjg")).signum() != 0) {
                assertEquals("V005", row.get("vouchercode"));
                assertEquals(0, new BigDecimal("300").compareTo(total));
            } else {
                assertEquals("V004", row.get("vouchercode"));
                assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) row.get("zjtr")));
            }
        }
        assertEquals("[V001/1000.00, V002/500.00, V003/35.04, V003/65.06]", ryrg.keySet().toString());
    }

    @Test
    void standAloneDetailLedgerNeedsItsFiltersThenListsTheLedger() {
        // Opened with no parameters and behind the licence check, so the filters start empty and
        // the first tip asks for them.
        View view = Host.open(report("rdesd_fzz_mx_detail_rpt", new HashMap<String, Object>()), behindLicence("rdesd_fzz_mx_detail_rpt"));
        assertEquals("[请先选择税务组织。]", view.getTips().toString());
        // The project-item picker is expected to cancel while no tax org is chosen.
        assertTrue(view.f7("sbxmfilter").isCancel());
        // A second org with its own item, so the test can check that the item picker follows the
        // chosen org.
        long other = put("bastax_taxorg", 0L, "number", "T2", "name", "Org two").getLong("id");
        put("rdesd_sbxmxx", 0L, "number", "S2", "name", "Item two", "org", other);
        view.setValue("taxorgfilter", other);
        view.setValue("sbxmfilter", sbxm);
        // Switching the org back must clear the item chosen under the other org.
        view.setValue("taxorgfilter", org);
        assertEquals(null, view.getValue("sbxmfilter"));
        List<DynamicObject> items = view.f7Rows(view.f7("sbxmfilter"));
        // Only the current org's item is offered; S2 belongs to the other org and must not appear.
        assertEquals(1, items.size());
        assertEquals(sbxm, items.get(0).getPkValue());
        view.setValue("startdate", START);
        view.setValue("enddate", END);
        view.setValue("sbxmfilter", sbxm);
        view.query();
        // Without a version, querying adds a tip as the last entry and returns no rows.
        assertEquals("请选择版本。", view.getTips().get(view.getTips().size() - 1));
        assertTrue(view.getReportRows().isEmpty());
        view.setValue("versionfilter", "hsqj");
        assertTrue(view.query());
        Map<String, String> want = new TreeMap<>();
        want.put("V001/" + p1, "1000.00");
        want.put("V002/" + p2, "500.00");
        want.put("V004/" + p2, "200.00");
        want.put("V005/" + p1, "300.00");
        want.put("V003/" + p1, "35.04");
        // Here V003's p2 share is 65.07, which is 65.065 rounded on its own, so this report's
        // shares sum to 100.11, unlike the drill-down's 65.06.
        want.put("V003/" + p2, "65.07");
        assertEquals(want, amounts(view.getReportRows()));
        // Filtering on p1 keeps only V001, V003's p1 share and V005.
        view.setValue("yfxmxxfilter", p1);
        view.query();
        assertEquals("{V001/" + p1 + "=1000.00, V003/" + p1 + "=35.04, V005/" + p1 + "=300.00}", amounts(view.getReportRows()).toString());
    }

    @Test
    void payTypeFilterLeavesOutALineThatHasNoPayTypeAndKeepsTheRest() {
        // The change to V006 is saved before the view opens, so the report reads the edited line.
        for (DynamicObject line : Store.all("rdesd_fzzmx_wft")) {
            if ("V006".equals(line.getString("vouchercode"))) {
                line.set("paytype", null); // neither the line nor its projects have a pay type
                // Rule R1 lets V006 match the ftbl rows, so only its missing pay type can keep it
                // out of the listing.
                line.set("ftrule", "R1");
                Store.save(line);
            }
        }
        View view = Host.open(report("rdesd_fzz_mx_detail_rpt", new HashMap<String, Object>()), behindLicence("rdesd_fzz_mx_detail_rpt"));
        view.setValue("taxorgfilter", org);
        view.setValue("sbxmfilter", sbxm);
        view.setValue("startdate", START);
        view.setValue("enddate", END);
        view.setValue("versionfilter", "hsqj");
        view.setValue("paytypefilter", "cost");
        assertTrue(view.query());
        // Six keys, none of them V006, show that the pay-type filter drops only the line without a
        // pay type.
        assertEquals("[V001/" + p1 + ", V002/" + p2 + ", V003/" + p1 + ", V003/" + p2 + ", V004/" + p2 + ", V005/" + p1 + "]",
                amounts(view.getReportRows()).keySet().toString());
    }

    /**
     * An assigned, valid row for sbxm under version hsqj; debit and balance both equal amount and
     * credit is zero, so the amount passed is the amount the reports are expected to show.
     */
    private void yft(String code, long precost, long cost, long project, String amount) {
        put("rdesd_fzzmx_yft", 0L, period("precost", precost, "cost", cost, "paytype", "cost", "sbxm", sbxm, "yfxmxx", project, "isvalid", true,
                "version", "hsqj", "voucherdate", DateUtils.stringToDate2("2024-03-15", "yyyy-MM-dd"), "vouchercode", code,
                "voucherrow", "1", "debitlocalcurrency", new BigDecimal(amount), "creditlocalcurrency", BigDecimal.ZERO,
                "balancelocalcurrency", new BigDecimal(amount)));
    }

    /**
     * A ratio row for one project under rule R1, cost center 501 and month 202403, the same values
     * V003 carries, so V003 is split by these ratios.
     */
    private void ftbl(long project, String ratio) {
        put("rdesd_fzz_ftbl", 0L, period("devproject", project, "sbxm", sbxm, "paytype", "cost", "shareratio", new BigDecimal(ratio),
                "month", 202403, "groupdime", "costcenter", "costcenter", 501L, "sharetype", "ST1", "ftrule", "R1", "gatherendtime", 0,
                "startdate", DateUtils.stringToDate2("2024-03-01", "yyyy-MM-dd"), "enddate", DateUtils.stringToDate2("2024-03-31", "yyyy-MM-dd")));
    }
}
