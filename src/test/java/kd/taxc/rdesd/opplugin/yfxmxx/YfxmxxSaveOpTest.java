/*
 * Drives the yfxmxx form through save to check its date rules and how saving relinks IPR records.
 * setUp makes org 100 a taxpayer and adds one project and three valid IPRs of that org, none of
 * them linked. The first test saves, edits the entry rows and saves again, checking that each
 * IPR's yfxmxx link follows the entry rows of the saved record. The second test opens a fresh form
 * for each case and checks that each broken date rule gives its own message and that nothing is
 * saved.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class YfxmxxSaveOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        put("bos_org", 100L, "number", "ORG1", "name", "Org one");
        put("tctb_tax_main", 0L, "orgid", 100L, "istaxpayer", true);
        put("bd_project", 500L, "number", "P1", "name", "Project one");
        for (long id = 11; id <= 13; id++) {
            put("tdm_high_tech_ipr", id, "number", "IPR" + id, "taxorg", 100L, "isvalidipr", "1", "yfxmxx", 0L);
        }
    }

    /**
     * The id of the yfxmxx record an IPR points at, or 0 when none.
     */
    static long linkOf(long ipr) {
        return Store.find("tdm_high_tech_ipr", ipr).getLong("yfxmxx");
    }

    @Test
    void saveChecksGatherEndAndRelinksIprs() {
        View form = Host.open("rdesd_yfxmxx");
        // A new form starts with org 100 already set.
        assertEquals(100L, ((DynamicObject) form.getValue("org")).getPkValue());
        form.setValue("baseproject", 500L);
        form.setValue("start", Values.toDate("2023-01-01"));
        form.setValue("end", Values.toDate("2023-06-30"));
        // June 29 is not the last day of its month, so the first save is refused and stores
        // nothing.
        form.setValue("gatherendtime", Values.toDate("2023-06-29"));
        form.getModel().batchCreateNewEntryRow("entryentity", 2);
        form.setValue("gxzscq", 11L, 0);
        form.setValue("gxzscq", 12L, 1);

        OperationResult refused = form.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertEquals("费用归集结束时间只能选择每月最后一日。", refused.getMessage());
        assertTrue(Store.all("rdesd_yfxmxx").isEmpty());

        // June 30 ends the month and is not before the project end of 2023-06-30, so this save
        // passes and links IPRs 11 and 12.
        form.setValue("gatherendtime", Values.toDate("2023-06-30"));
        assertTrue(form.invokeOperation("save").isSuccess());
        long id = Store.all("rdesd_yfxmxx").get(0).getLong("id");
        assertEquals(id, linkOf(11));
        assertEquals(id, linkOf(12));
        assertEquals(0L, linkOf(13));

        // Replacing IPR 12 in row 1 with 13 and saving again must unlink 12, link 13 and keep 11,
        // and must update the same record rather than add one.
        form.getModel().deleteEntryRow("entryentity", 1);
        form.getModel().batchCreateNewEntryRow("entryentity", 1);
        form.setValue("gxzscq", 13L, 1);
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(id, linkOf(11));
        assertEquals(0L, linkOf(12));
        assertEquals(id, linkOf(13));
        assertEquals(1, Store.all("rdesd_yfxmxx").size());
    }
    @Test
    void eachDateRuleHasItsMessage() {
        // Each case gives start, end, gatherendtime and the expected message: first no start, then
        // a gather end of 2023-01-31 before a start of 2023-02-01, then a gather end of 2023-03-31
        // before an end of 2023-04-15. Every gather end here is the last day of a month, so only
        // the named rule fails.
        String[][] cases = {
            {null, null, "2023-03-31", "项目开始时间不存在。"},
            {"2023-02-01", null, "2023-01-31", "费用归集结束时间不能早于项目开始时间。"},
            {"2023-01-01", "2023-04-15", "2023-03-31", "费用归集结束时间不能早于项目结束时间。"}};
        for (String[] c : cases) {
            View form = Host.open("rdesd_yfxmxx");
            form.setValue("baseproject", 500L);
            form.setValue("start", Values.toDate(c[0]));
            form.setValue("end", Values.toDate(c[1]));
            form.setValue("gatherendtime", Values.toDate(c[2]));
            assertEquals(c[3], form.invokeOperation("save").getMessage());
        }
        assertTrue(Store.all("rdesd_yfxmxx").isEmpty());
    }
}
