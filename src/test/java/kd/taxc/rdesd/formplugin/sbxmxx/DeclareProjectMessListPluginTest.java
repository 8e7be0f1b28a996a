/*
 * Checks list operations on declaration projects and how they maintain the sbxmxxs back-links on
 * research projects: disable removes the links, enable restores them, and delete removes them.
 * setUp creates bill 11 holding projects 1 and 2 and bill 12 holding project 3, each linked from
 * both sides by sbxm. An export test checks that every entry row gets its base project.
 */
package kd.taxc.rdesd.formplugin.sbxmxx;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.View;

class DeclareProjectMessListPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
        for (long i = 1; i <= 3; i++) {
            put("bd_project", 500 + i, "number", "P" + i, "name", "Project " + i);
            put("rdesd_yfxmxx", i, "number", "Y" + i, "baseproject", 500 + i, "org", 100L);
        }
        sbxm(11L, "S1", 1L, 2L);
        sbxm(12L, "S2", 3L);
    }

    /**
     * Each research project is saved inside the loop as soon as its back-link is added, and the
     * bill itself is saved once all its rows exist.
     */
    static void sbxm(long id, String number, long... yfxms) {
        DynamicObject s = put("rdesd_sbxmxx", id, "number", number, "org", 100L, "purpose", ",jjkc,", "enable", "1", "status", "C");
        for (long y : yfxms) {
            s.getDynamicObjectCollection("entryentity").addNew().set("yfxmxx", y);
            DynamicObject yfxm = Store.find("rdesd_yfxmxx", y);
            yfxm.getDynamicObjectCollection("sbxmxxs").addNew().set("fbasedataid", id);
            Store.save(yfxm);
        }
        Store.save(s);
    }

    static List<Object> links(long yfxm) {
        return ids(Store.find("rdesd_yfxmxx", yfxm).getDynamicObjectCollection("sbxmxxs"), "fbasedataid");
    }

    @Test
    void disableEnableAndDeleteRelink() {
        View list = Host.list("rdesd_sbxmxx");
        list.select(11L);
        // Disabling 11 removes only its own links; project 3 keeps its link to 12.
        assertTrue(list.invokeOperation("disable").isSuccess());
        assertTrue(links(1).isEmpty());
        assertTrue(links(2).isEmpty());
        assertEquals(Arrays.<Object>asList(12L), links(3));

        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals(Arrays.<Object>asList(11L), links(1));
        assertEquals(Arrays.<Object>asList(11L), links(2));

        list.select(12L);
        // Deleting 12 removes its link from project 3 and leaves 11's links in place.
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertNull(Store.find("rdesd_sbxmxx", 12L));
        assertTrue(links(3).isEmpty());
        assertEquals(Arrays.<Object>asList(11L), links(1));

        // a ledger keeps S1, so only S3 of the two is deleted
        sbxm(13L, "S3", 3L);
        put("rdesd_fzz_xm", 0L, "sbxm", 11L);
        list.select(11L, 13L);
        // The operation reports failure because 11 is refused, yet 13 is still deleted and its
        // link on project 3 is removed.
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertNull(Store.find("rdesd_sbxmxx", 13L));
        assertTrue(links(3).isEmpty());
        assertEquals(Arrays.<Object>asList(11L), links(1));
    }

    @Test
    void exportGivesEachRowItsProject() {
        // Bills 13 and 14 have no entry rows, so they add no numbers; the expected P1, P2, P3 come
        // from 11's two rows and then 12's single row.
        put("rdesd_sbxmxx", 13L, "number", "S3", "org", 100L);
        put("rdesd_sbxmxx", 14L, "number", "S4", "org", 100L);
        View list = Host.list("rdesd_sbxmxx");
        list.afterQueryOfExport();
        List<Object> numbers = new ArrayList<>();
        for (DynamicObject s : list.getListRows()) {
            for (DynamicObject row : s.getDynamicObjectCollection("entryentity")) {
                numbers.add(row.getDynamicObject("baseproject").getString("number"));
            }
        }
        assertEquals(Arrays.<Object>asList("P1", "P2", "P3"), numbers);
    }
}
