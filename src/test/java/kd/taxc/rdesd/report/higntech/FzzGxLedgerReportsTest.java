/*
 * Seeds one org's 2024 high-tech ledger and opens three reports over it, checking the rows each
 * one lists. The assigned lines V001, V002 and V004 go straight to a project. V003 is an
 * unassigned line of 100.10 whose rule R1#R2 meets the share rows of rule R1 for cost center 501
 * in March 2024, which give 0.35 to P1 and 0.65 to P2. The base class's amounts keys each row by
 * voucher code and project, so the expected maps name both.
 */
package kd.taxc.rdesd.report.higntech;

import static kd.taxc.rdesd.Fixture.behindLicence;
import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.report.LedgerReportsBase;
import standin.Host;
import standin.View;

/** The high-tech ledger reports over one org's 2024 ledger: assigned rows plus one voucher split 1:2 over two projects. */
class FzzGxLedgerReportsTest extends LedgerReportsBase {
    /**
     * Ids of two cost types, whose amounts the ledger sheet puts in the ryrgfy and zjtrfy columns
     * respectively.
     */
    private static final long RYRGFY = 1712338399190371328L;
    private static final long ZJTRFY = 1712338537921170432L;

    @BeforeEach
    void seed() {
        // Two assigned lines are of the RYRGFY type and one, V004, is of ZJTRFY, so a drill-down
        // on RYRGFY leaves V004 out.
        yft("V001", RYRGFY, p1, "1000.00");
        yft("V002", RYRGFY, p2, "500.00");
        yft("V004", ZJTRFY, p2, "200.00");
        // One rdesd_fzz_gx_fthz row per project for the RYRGFY cost type under the item.
        for (long p : new long[]{p1, p2}) {
            put("rdesd_fzz_gx_fthz", 0L, period("yfxmxx", p, "sbxm", sbxm, "cost", RYRGFY));
        }
        // The shares 0.35 and 0.65 sum to 1, so the whole 100.10 of V003 is divided.
        ftbl(p1, "0.35");
        ftbl(p2, "0.65");
        // a line that no allocation rule matched is left out, not a reason to lose the others
        put("rdesd_fzzmx_gx_wft", 0L, period("cost", RYRGFY, "withinallocate", "1", "bkjjkc", false, "baseproject", 0L,
                "month", 202403, "costcenter", 501L, "vouchercode", "V006",
                "voucherdate", DateUtils.stringToDate2("2024-03-20", "yyyy-MM-dd"), "balancelocalcurrency", new BigDecimal("50.00")));
        // V003 is the line that gets split: 100.10 × 0.35 = 35.035 and 100.10 × 0.65 = 65.065.
        put("rdesd_fzzmx_gx_wft", 0L, period("cost", RYRGFY, "withinallocate", "1", "bkjjkc", false, "baseproject", 0L,
                "month", 202403, "costcenter", 501L, "ftrule", "R1#R2",
                "voucherdate", DateUtils.stringToDate2("2024-03-20", "yyyy-MM-dd"), "vouchercode", "V003", "voucherrow", "1",
                "debitlocalcurrency", new BigDecimal("100.10"), "creditlocalcurrency", BigDecimal.ZERO,
                "balancelocalcurrency", new BigDecimal("100.10")));
    }

    @Test
    void drillDownGivesAssignedAndSplitVoucherLinesOfOneCostType() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", String.valueOf(org));
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-12-31");
        params.put("sbxmId", sbxm);
        params.put("costId", RYRGFY);
        params.put("needWxft", true);
        params.put("showActual", true);
        View view = Host.open(report("rdesd_fzz_gx_detail_rpt", params));
        Map<String, String> want = new TreeMap<>();
        want.put("V001/" + p1, "1000.00");
        want.put("V002/" + p2, "500.00");
        // P1's 35.035 shows as 35.04, and P2 shows 65.06, so the two shares sum back to 100.10.
        want.put("V003/" + p1, "35.04");
        want.put("V003/" + p2, "65.06");
        assertEquals(want, amounts(view.getReportRows()));
    }

    @Test
    void ledgerSheetGivesTotalAndNineExpenseColumns() {
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", String.valueOf(org));
        params.put("orgid", String.valueOf(org));
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-12-31");
        params.put("sbxmId", sbxm);
        params.put("wcqk", "");
        View view = Host.open(report("rdesd_mxb_gx_rpt", params));
        // The report's item field takes the sbxmId passed in.
        assertEquals(sbxm, ((DynamicObject) view.getValue("xmbh")).getPkValue());
        List<String> got = new ArrayList<>();
        for (Map<String, Object> row : view.getReportRows()) {
            BigDecimal columns = BigDecimal.ZERO;
            // On every row the nine expense columns must add up to total.
            for (String c : new String[]{"ryrgfy", "zjtrfy", "zjfyycqdtfy", "wxzctxfy", "sjfy", "zbtsfyysyfy", "qtfy", "wtjnwbyjkffy", "wtjwwbyjkffy"}) {
                columns = columns.add((BigDecimal) row.get(c));
            }
            assertEquals(0, columns.compareTo((BigDecimal) row.get("total")));
            // Each row is named by whichever of ryrgfy or zjtrfy is non-zero, so the list also
            // checks that each line lands in its cost type's column.
            String column = ((BigDecimal) row.get("ryrgfy")).signum() != 0 ? "ryrgfy" : "zjtrfy";
            got.add(row.get("vouchercode") + ":" + column + "=" + row.get(column));
        }
        // Sorting keeps the check free of row order. V003 appears once per project, with the same
        // 35.04 and 65.06 as the drill-down.
        got.sort(null);
        assertEquals("[V001:ryrgfy=1000.00, V002:ryrgfy=500.00, V003:ryrgfy=35.04, V003:ryrgfy=65.06, V004:zjtrfy=200.00]", got.toString());
    }

    @Test
    void standAloneDetailLedgerNeedsItsFiltersThenListsTheLedgerByYear() {
        String form = "rdesd_fzz_gx_mx_detail_rpt";
        // Opened with no parameters, the report first tips the user to pick a tax org.
        View view = Host.open(report(form, new HashMap<String, Object>()), behindLicence(form));
        assertEquals("[请先选择税务组织]", view.getTips().toString());
        view.setValue("taxorgfilter", org);
        // A period that starts in 2023 still lists the 2024 lines.
        view.setValue("startdate", DateUtils.stringToDate2("2023-06-01", "yyyy-MM-dd"));
        view.setValue("enddate", END);
        // Without a declaration item the query only adds a tip and gives no rows.
        view.query();
        assertEquals("请选择申报项目", view.getTips().get(view.getTips().size() - 1));
        assertTrue(view.getReportRows().isEmpty());
        view.setValue("sbxmfilter", sbxm);
        // With the item set the query succeeds and, unlike the drill-down, covers both cost types,
        // so V004 is back.
        assertTrue(view.query());
        Map<String, String> want = new TreeMap<>();
        want.put("V001/" + p1, "1000.00");
        want.put("V002/" + p2, "500.00");
        want.put("V004/" + p2, "200.00");
        want.put("V003/" + p1, "35.04");
        // Here P2's share is 65.065 rounded half up to 65.07, so P1 and P2 together make 100.11
        // rather than the 100.10 shown by the other two reports.
        want.put("V003/" + p2, "65.07");
        assertEquals(want, amounts(view.getReportRows()));
        // The cost types are added only now, and the selector lists them by number.
        put("tpo_high_tech_costtype", RYRGFY, "number", "RYRGFY", "name", "staff");
        put("tpo_high_tech_costtype", ZJTRFY, "number", "ZJTRFY", "name", "input");
        List<DynamicObject> types = view.f7Rows(view.f7("costtypefilter"));
        assertEquals("[RYRGFY, ZJTRFY]", ids(types, "number").toString());
        // Picking the second type, ZJTRFY, narrows the rows to its one line, V004.
        view.setValue("costtypefilter", types.get(1));
        view.query();
        assertEquals("{V004/" + p2 + "=200.00}", amounts(view.getReportRows()).toString());
    }

    /**
     * An assigned ledger line dated 2024-03-15 in the 2024 period, with debit equal to balance and
     * credit zero.
     */
    private void yft(String code, long cost, long project, String amount) {
        put("rdesd_fzzmx_gx_yft", 0L, period("cost", cost, "sbxm", sbxm, "yfxmxx", project, "isvalid", true,
                "voucherdate", DateUtils.stringToDate2("2024-03-15", "yyyy-MM-dd"), "vouchercode", code, "voucherrow", "1",
                "debitlocalcurrency", new BigDecimal(amount), "creditlocalcurrency", BigDecimal.ZERO, "balancelocalcurrency", new BigDecimal(amount)));
    }

    /**
     * A share row that matches V003's cost center 501, month 202403 and rule R1, over the dates of
     * March 2024.
     */
    private void ftbl(long project, String ratio) {
        put("rdesd_fzz_gx_ftbl", 0L, period("devproject", project, "sbxm", sbxm, "shareratio", new BigDecimal(ratio),
                "month", 202403, "groupdime", "costcenter", "costcenter", 501L, "sharetype", "ST1", "ftrule", "R1", "gatherendtime", 0,
                "startdate", DateUtils.stringToDate2("2024-03-01", "yyyy-MM-dd"), "enddate", DateUtils.stringToDate2("2024-03-31", "yyyy-MM-dd")));
    }
}
