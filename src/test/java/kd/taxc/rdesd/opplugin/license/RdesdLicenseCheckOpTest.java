/*
 * Tests that submit and audit are refused for every selected record when its org lacks the
 * licence. Each message names the org read from bos_org, and each record's status stays "A". It
 * covers drafts, which hold their org in taxorg, and rdesd_yfxmxx records, which hold it in org.
 */
package kd.taxc.rdesd.opplugin.license;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.View;

class RdesdLicenseCheckOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        put("bos_org", 100L, "name", "Org one");
        put("bos_org", 200L, "name", "Org two");
    }

    /** Submits and audits both records from the list; each is refused with its org's name and stays as it was. */
    private static void assertRefused(String entity, String statusField) {
        View list = Host.list(entity);
        for (String op : new String[]{"submit", "audit"}) {
            list.select(1L, 2L);
            OperationResult result = list.invokeOperation(op);
            assertFalse(result.isSuccess(), op);
            List<String> errors = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
            // Compared as a list, so the messages must arrive in selection order, org one before
            // org two.
            assertEquals(Arrays.asList("组织Org one未激活税务云专业许可。", "组织Org two未激活税务云专业许可。"), errors, op);
        }
        assertEquals("A", Store.find(entity, 1L).getString(statusField));
        assertEquals("A", Store.find(entity, 2L).getString(statusField));
    }

    @Test
    void draftSubmitAndAuditAreRefusedPerTaxOrg() {
        // Each draft points through taxorg at a different org, so each message must carry a
        // different org name.
        put("rdesd_draft_main", 1L, "billno", "D1", "taxorg", 100L, "billstatus", "A");
        put("rdesd_draft_main", 2L, "billno", "D2", "taxorg", 200L, "billstatus", "A");
        assertRefused("rdesd_draft_main", "billstatus");
    }

    @Test
    void projectSubmitAndAuditAreRefusedPerOrg() {
        // These records keep their org in "org" and their state in "status" rather than
        // billstatus.
        put("rdesd_yfxmxx", 1L, "number", "P1", "org", 100L, "status", "A", "enable", "1");
        put("rdesd_yfxmxx", 2L, "number", "P2", "org", 200L, "status", "A", "enable", "1");
        assertRefused("rdesd_yfxmxx", "status");
    }
}
