/*
 * Tests deleting an rdesd_draft_main record from its list and the ledger cleanup that the op
 * plugin runs behind that delete. setUp gives orgs 100 and 200 identical data: one draft each
 * (draft id equals org id), one row per ledger entity keyed by taxorg or by org, and summary rows
 * carrying sbbid "S" + org. The list delete is refused for org 100. Calling
 * beforeExecuteOperationTransaction directly then clears only org 100's draft and rows. A second
 * test shows that a draft whose status is no longer "A" keeps its ledger rows.
 */
package kd.taxc.rdesd.opplugin;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class FzzQueryListOpTest {
    /**
     * Entities whose rows belong to a draft through taxorg; after org 100 is cleared, each must
     * hold only org 200's row.
     */
    static final String[] BY_TAXORG = {"rdesd_fzzmx_wft", "rdesd_fzzmx_wft_tp", "rdesd_fzzmx_yft", "rdesd_fzzmx_yft_tp", "rdesd_fzz_ftbl",
        "rdesd_fzz_ftbl_tp", "rdesd_fzz_fthz", "rdesd_fzz_fthz_tp", "rdesd_fzz_xm"};
    /**
     * Entities matched through org and a sbbid of "S" + org, so only the "S200" rows may survive.
     */
    static final String[] BY_ORG = {"rdesd_fzz_hz_info", "rdesd_fzz_hz_info_tp", "rdesd_fzz_zc", "rdesd_fzz_zc_tp"};

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        // The loop runs twice, for org 100 and then org 200, so every seeded entity starts with
        // exactly two rows.
        for (long org = 100L; org <= 200L; org += 100L) {
            put("bos_org", org, "number", "ORG" + org, "name", "Org " + org);
            put("rdesd_draft_main", org, "billno", "D" + org, "taxorg", org, "startdate", Values.toDate("2023-01-01"),
                    "enddate", Values.toDate("2023-12-31"), "billstatus", "A");
            for (String t : BY_TAXORG) {
                put(t, 0L, "taxorg", org, "skssqq", Values.toDate("2023-01-01"), "skssqz", Values.toDate("2023-12-31"));
            }
            for (String t : BY_ORG) {
                put(t, 0L, "org", org, "skssqq", Values.toDate("2023-01-01"), "skssqz", Values.toDate("2023-12-31"), "sbbid", "S" + org);
            }
            // These rows have no period fields, only org and sbbid, yet one of the two must still
            // go when org 100 is cleared.
            put("rdesd_fzz_hz_entity", 0L, "org", org, "sbbid", "S" + org);
            put("rdesd_fzz_hz_entity_tp", 0L, "org", org, "sbbid", "S" + org);
        }
    }

    @Test
    void deleteIsRefusedByLicenceAndBehindItClearsTheDraftsLedger() {
        View list = Host.list("rdesd_draft_main");
        list.select(100L);
        // The refusal message names org 100, and the refused delete leaves both drafts in place.
        OperationResult result = list.invokeOperation("delete");
        assertFalse(result.isSuccess());
        assertTrue(result.toString().contains("组织Org 100未激活税务云专业许可。"), result.toString());
        assertEquals(2, Store.all("rdesd_draft_main").size());

        // The transaction hook is called directly with draft 100 so that the cleanup is tested
        // apart from the licence refusal above.
        new FzzQueryListOp().beforeExecuteOperationTransaction(new BeforeOperationArgs("delete", new DynamicObject[]{Store.find("rdesd_draft_main", 100L)}));
        assertEquals(Arrays.asList(200L), Arrays.asList(Store.all("rdesd_draft_main").get(0).getPkValue()));
        for (String t : BY_TAXORG) {
            // Each entity goes from two rows to one, and the row that is left must carry taxorg
            // 200.
            assertEquals(1, Store.all(t).size(), t);
            assertEquals(200L, Store.all(t).get(0).getLong("taxorg"), t);
        }
        for (String t : BY_ORG) {
            assertEquals(1, Store.all(t).size(), t);
        }
        assertEquals("S200", Store.all("rdesd_fzz_hz_entity").get(0).getString("sbbid"));
        assertEquals(1, Store.all("rdesd_fzz_hz_entity_tp").size());
    }

    @Test
    void aSubmittedDraftKeepsItsLedger() {
        DynamicObject draft = Store.find("rdesd_draft_main", 100L);
        // With status "B" the draft is no longer "A", and deleteFzz with org 100's period then
        // deletes nothing: both drafts and both rdesd_fzzmx_wft rows stay.
        draft.set("billstatus", "B");
        Store.save(draft);
        new FzzQueryListOp().deleteFzz(100L, Values.toDate("2023-01-01"), Values.toDate("2023-12-31"));
        assertEquals(2, Store.all("rdesd_draft_main").size());
        assertEquals(2, Store.all("rdesd_fzzmx_wft").size());
    }
}
