/*
 * Checks that deleting yfxmxx records from the list view removes them and resets to 0 the yfxmxx
 * link of each tdm_high_tech_ipr record that pointed at them, while links to records that survive
 * stay as they were.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.taxc.rdesd.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;
import standin.View;

class YfxmxxDeleteOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
    }

    @Test
    void deleteUnlinksTheIprs() {
        put("rdesd_yfxmxx", 1L, "number", "Y1");
        put("rdesd_yfxmxx", 2L, "number", "Y2");
        put("rdesd_yfxmxx", 3L, "number", "Y3");
        // Each IPR points at a different project, so the effect of deleting 1 and 2 can be told
        // apart from the untouched 3.
        put("tdm_high_tech_ipr", 11L, "yfxmxx", 1L);
        put("tdm_high_tech_ipr", 12L, "yfxmxx", 2L);
        put("tdm_high_tech_ipr", 13L, "yfxmxx", 3L);
        View list = Host.list("rdesd_yfxmxx");
        list.select(1L, 2L);
        assertTrue(list.invokeOperation("delete").isSuccess());

        assertNull(Store.find("rdesd_yfxmxx", 1L));
        assertNull(Store.find("rdesd_yfxmxx", 2L));
        // Only Y3 is left, so the list shows one row.
        assertEquals(1, list.getListRows().size());
        assertEquals(0L, Store.find("tdm_high_tech_ipr", 11L).getLong("yfxmxx"));
        assertEquals(0L, Store.find("tdm_high_tech_ipr", 12L).getLong("yfxmxx"));
        // IPR 13 still points at Y3, so unlinking reaches only the deleted records.
        assertEquals(3L, Store.find("tdm_high_tech_ipr", 13L).getLong("yfxmxx"));
    }
}
