/*
 * Tests the rdesd_sbxmxx validators. A yfxmxx project may be linked only once per purpose among
 * enabled records. Enabling a record is refused for each linked project that is already taken.
 * Delete is refused while a ledger row refers to the record. setUp builds enabled S1 (jjkc,
 * project 1), enabled S2 (gqrd, project 2) and disabled S3, which links both projects under both
 * purposes.
 */
package kd.taxc.rdesd.opplugin.sbxmxx;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.View;

class SbxmxxValidatorsTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
        put("bos_org", 100L, "number", "ORG1", "name", "Org one");
        put("tctb_tax_main", 0L, "orgid", 100L, "istaxpayer", true);
        for (long i = 1; i <= 2; i++) {
            put("bd_project", 500 + i, "number", "P" + i);
            put("rdesd_yfxmxx", i, "number", "Y" + i, "baseproject", 500 + i, "org", 100L);
        }
        sbxm(11L, "S1", "1", ",jjkc,", 1L);
        sbxm(12L, "S2", "1", ",gqrd,", 2L);
        sbxm(13L, "S3", "0", ",jjkc,gqrd,", 1L, 2L);
    }

    /**
     * Creates the record, adds one entry row per yfxmxx id, then saves again so the entries are
     * stored with it.
     */
    static void sbxm(long id, String number, String enable, String purpose, long... yfxms) {
        DynamicObject s = put("rdesd_sbxmxx", id, "number", number, "org", 100L, "purpose", purpose, "enable", enable);
        for (long y : yfxms) {
            s.getDynamicObjectCollection("entryentity").addNew().set("yfxmxx", y);
        }
        Store.save(s);
    }

    /**
     * Opens a new form with one entry row. Its number is "N" + purpose, so calls with different
     * purposes never clash on number.
     */
    static OperationResult saveNew(String purpose, long yfxm) {
        View form = Host.open("rdesd_sbxmxx");
        form.setValue("number", "N" + purpose);
        form.setValue("purpose", purpose);
        form.getModel().createNewEntryRow("entryentity");
        form.setValue("yfxmxx", yfxm, 0);
        return form.invokeOperation("save");
    }

    @Test
    void aProjectIsLinkedOncePerPurpose() {
        // Project 1 already sits under jjkc through enabled S1. The message names the bd_project
        // number P1, not the yfxmxx number Y1.
        OperationResult refused = saveNew(",jjkc,", 1L);
        assertFalse(refused.isSuccess());
        assertEquals("研发项目编号：P1，已选择，请重新选择。", refused.getMessage());
        // The gqrd part overlaps enabled S2, which links project 2 under gqrd.
        assertFalse(saveNew(",jjkc,gqrd,", 2L).isSuccess());
        // Accepted even though disabled S3 links project 1 under gqrd, so disabled records are not
        // counted. S1 holds project 1 only under jjkc.
        assertTrue(saveNew(",gqrd,", 1L).isSuccess());

        View list = Host.list("rdesd_sbxmxx");
        list.select(13L);
        // Enabling S3 meets both of its projects already taken, by S1 and S2, giving one message
        // per project. Its enable flag stays "0".
        OperationResult enable = list.invokeOperation("enable");
        assertFalse(enable.isSuccess());
        assertTrue(enable.getMessage().contains("关联的研发项目编号“P1”已被申报项目编号“S1”关联，不允许启用。"));
        assertTrue(enable.getMessage().contains("关联的研发项目编号“P2”已被申报项目编号“S2”关联，不允许启用。"));
        assertEquals("0", Store.find("rdesd_sbxmxx", 13L).getString("enable"));
    }

    @Test
    void deleteIsRefusedWhileALedgerUsesTheProject() {
        // S1 is referenced from rdesd_fzz_xm and S2 from rdesd_fzz_gx_xm, so each gets its own
        // message, in selection order.
        put("rdesd_fzz_xm", 0L, "sbxm", 11L);
        put("rdesd_fzz_gx_xm", 0L, "sbxm", 12L);
        View list = Host.list("rdesd_sbxmxx");
        list.select(11L, 12L);
        OperationResult refused = list.invokeOperation("delete");
        assertFalse(refused.isSuccess());
        assertEquals("研发加计辅助账引用了此数据，不能被删除。\n高新认定辅助账引用了此数据，不能被删除。", refused.getMessage());
        assertNotNull(Store.find("rdesd_sbxmxx", 11L));

        // S3 has no ledger reference, so its delete goes through.
        list.select(13L);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertNull(Store.find("rdesd_sbxmxx", 13L));
    }
}
