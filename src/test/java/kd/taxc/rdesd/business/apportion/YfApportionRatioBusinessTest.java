/*
 * Checks that generating apportion ratios for one org and the year 2024 writes one row per month
 * and project from the hours detail. Each month's ratios must add up to one, and each row must
 * carry the rule entry ids, grouping, share type, pay type and gather-end month. The run must also
 * write a single left-tree record. The setup seeds own, disabled, unshared and shared rules, hours
 * inside and outside the period, and old ratio rows, so the checks also cover which rules count
 * and which old rows stay.
 */
package kd.taxc.rdesd.business.apportion;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static standin.Values.toDate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.rdesd.Fixture;
import standin.Meta;
import standin.Store;

class YfApportionRatioBusinessTest {
    private static final long ORG = 100L;
    /**
     * Share type id set on every rule entry and every hours row; the generated rows and the left
     * tree must carry it too.
     */
    private static final long HOURS = 1579822450672404480L;
    private static final long CC = 7L;

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, ORG, "u1");
    }

    /**
     * Saves a rule with one entry grouping by cost center with share type HOURS; entryId is what
     * the generated rows list in ftrule.
     */
    private static void rule(long id, String type, boolean enable, String purpose, long entryId) {
        DynamicObject r = Meta.newObject("rdesd_rule_fyftgz");
        r.set("id", id);
        r.set("org", ORG);
        r.set("enable", enable);
        r.set("ruletype", type);
        r.set("purpose", purpose);
        DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", entryId);
        row.set("groupdime", "costcenter");
        row.set("sharetype", HOURS);
        Store.save(r);
    }

    /**
     * The project id also builds the seeded person number and name.
     */
    private static void hours(long project, String from, String to, int h) {
        put("tdm_rd_workhours_detail", 0, "taxorg", ORG, "startdate", toDate(from), "enddate", toDate(to), "costcenter", CC,
                "personno", "E" + project, "personname", "N" + project, "devproject", project,
                "workhours", new BigDecimal(h), "sharetype", HOURS);
    }

    @Test
    void generatesMonthlyRatiosPerProjectSummingToOne() {
        Date start = toDate("2024-01-01");
        Date end = toDate("2024-12-31");
        // The expected ftrule "31#32" means only rule 41 and the shared rule 42 count: rule 43 is
        // disabled, and the public rule 44 is not shared.
        rule(41L, "private", true, "jjkc", 31L);
        rule(42L, "public", true, "gqrd,jjkc", 32L);
        rule(43L, "private", false, "jjkc", 33L);
        rule(44L, "public", true, "jjkc", 34L);
        // the shared rule belongs to another org, as a group's rule shared to its members does
        DynamicObject ownedElsewhere = Store.find("rdesd_rule_fyftgz", 42L);
        ownedElsewhere.set("org", 300L);
        Store.save(ownedElsewhere);
        DynamicObject sharing = Meta.newObject("rdesd_rule_sharing");
        DynamicObject plan = sharing.getDynamicObjectCollection("planentity").addNew();
        plan.getDynamicObjectCollection("orgentity").addNew().set("orgid", ORG);
        DynamicObject shared = plan.getDynamicObjectCollection("ruleentity").addNew();
        shared.set("type", "fyftgz");
        shared.set("ruleid", 42L);
        Store.save(sharing);
        // Project 203 has no gather end time, and its rows must carry 0; projects 201 and 202 get
        // 202406 and 202412.
        put("rdesd_yfxmxx", 201L, "org", ORG, "gatherendtime", toDate("2024-06-30"), "paytype", "cost");
        put("rdesd_yfxmxx", 202L, "org", ORG, "gatherendtime", toDate("2024-12-31"), "paytype", "capital");
        put("rdesd_yfxmxx", 203L, "org", ORG, "paytype", "cost");
        // January hours 4, 1 and 1 total 6, and February hours 1 and 3 total 4. The December 2023
        // hours fall outside the period and must not give a 202312 row.
        hours(201L, "2024-01-01", "2024-01-31", 4);
        hours(202L, "2024-01-01", "2024-01-31", 1);
        hours(203L, "2024-01-01", "2024-01-31", 1);
        hours(201L, "2024-02-01", "2024-02-29", 1);
        hours(202L, "2024-02-01", "2024-02-29", 3);
        hours(202L, "2023-12-01", "2023-12-31", 5);
        put("rdesd_fzzmx_wft_tp", 0, "taxorg", ORG, "skssqq", start, "skssqz", end, "withinallocate", "1", "baseproject", 0L);
        // The in-period row for project 999 must be gone after the run, while the 2023 row below
        // must survive.
        put("rdesd_fzz_ftbl_tp", 0, "taxorg", ORG, "skssqq", start, "skssqz", end, "devproject", 999L);
        long kept = put("rdesd_fzz_ftbl_tp", 0, "taxorg", ORG, "skssqq", toDate("2023-01-01"), "skssqz", toDate("2023-12-31"))
                .getLong("id");

        new YfApportionRatioBusiness().generateApportionRatio(ORG, start, end);

        Map<String, String> ratios = new HashMap<>();
        Map<Long, Integer> gatherEnd = new HashMap<>();
        List<DynamicObject> rows = Store.all("rdesd_fzz_ftbl_tp");
        for (DynamicObject r : rows) {
            if (r.getLong("id") == kept) {
                continue;
            }
            int month = r.getInt("month");
            // setScale(6) with no rounding mode throws if a ratio has more than six decimals; it
            // also makes 0.25 compare as "0.250000".
            ratios.put(month + "#" + r.getLong("devproject"), r.getBigDecimal("shareratio").setScale(6).toPlainString());
            gatherEnd.put(r.getLong("devproject"), r.getInt("gatherendtime"));
            // The month is stored as yyyymm, so 202402 gives 2024-02-01 here and, in the leap
            // year, the end date 2024-02-29.
            Date first = toDate(String.format("%d-%02d-01", month / 100, month % 100));
            assertEquals(first, r.getDate("startdate"));
            assertEquals(toDate(month == 202401 ? "2024-01-31" : "2024-02-29"), r.getDate("enddate"));
            assertEquals("costcenter", r.getString("groupdime"));
            assertEquals(CC, r.getLong("costcenter"));
            assertEquals(HOURS, r.getLong("sharetype"));
            assertEquals("31#32", r.getString("ftrule"));
            assertEquals(r.getLong("devproject") == 202L ? "capital" : "cost", r.getString("paytype"));
        }
        Map<String, String> expected = new HashMap<>();
        // Plain rounding of 4/6 gives 0.666667, but 0.666666 + 0.166667 + 0.166667 = 1, so each
        // month's ratios must total exactly one.
        expected.put("202401#201", "0.666666");
        expected.put("202401#202", "0.166667");
        expected.put("202401#203", "0.166667");
        expected.put("202402#201", "0.250000");
        expected.put("202402#202", "0.750000");
        assertEquals(expected, ratios);
        assertEquals(202406, (int) gatherEnd.get(201L));
        assertEquals(202412, (int) gatherEnd.get(202L));
        assertEquals(0, (int) gatherEnd.get(203L));
        assertNotNull(Store.find("rdesd_fzz_ftbl_tp", kept));

        // Only one left-tree record is expected, although two rules apply, both grouping by cost
        // center.
        List<DynamicObject> tree = Store.all("rdesd_fzz_ftbl_lefttree");
        assertEquals(1, tree.size());
        assertEquals("costcenter", tree.get(0).getString("groupdime"));
        assertEquals(HOURS, tree.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("sharetype"));
    }
}
