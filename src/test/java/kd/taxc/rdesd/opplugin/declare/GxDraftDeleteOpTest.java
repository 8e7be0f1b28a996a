/*
 * Tests deleting hnte_fzzhz declarations. From the list, the delete is refused with one message
 * per org. Calling beginOperationTransaction directly then removes the declaration, its detail row
 * and the ledger rows of its org and period. Each ledger entity is seeded with three rows: the
 * target, the same org in another year, and another org in the same year. A wrong filter on org or
 * on period therefore shows up as a wrong survivor set.
 */
package kd.taxc.rdesd.opplugin.declare;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class GxDraftDeleteOpTest {
    /**
     * Ledger entities keyed by taxorg with a period in skssqq/skssqz; each must lose only the rows
     * of the deleted declaration's org and year.
     */
    private static final String[] LEDGER = {"rdesd_fzz_gx_xm", "rdesd_fzzmx_gx_wft", "rdesd_fzzmx_gx_wft_tp",
        "rdesd_fzz_gx_ftbl", "rdesd_fzz_gx_ftbl_tp", "rdesd_fzz_gx_fthz", "rdesd_fzz_gx_fthz_tp", "rdesd_fzzmx_gx_yft",
        "rdesd_fzzmx_gx_yft_tp", "rdesd_fzz_gx_zc", "rdesd_fzz_gx_zc_tp"};

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L, "u1");
        put("bos_org", 100L, "name", "Org one");
        put("bos_org", 200L, "name", "Org two");
    }

    /**
     * Creates a status-"A" declaration for one org covering the whole given year, plus one detail
     * row whose entryid is the declaration id.
     */
    private static DynamicObject declaration(long id, long org, String year) {
        put("tpo_declare_detail_tsd", 0, "entryid", id, "cellnumber", "A1", "value", "1");
        return put("tpo_declare_main_tsd", id, "org", org, "billstatus", "A", "templatetype", "hnte_fzzhz",
                "skssqq", Values.toDate(year + "-01-01"), "skssqz", Values.toDate(year + "-12-31"));
    }

    @Test
    void deleteIsRefusedByLicenceAndClearsOnlyItsPeriodBehindIt() {
        declaration(1L, 100L, "2023");
        declaration(2L, 200L, "2023");
        View list = Host.list("tpo_declare_main_tsd");
        list.select(1L, 2L);
        // Both selected declarations are refused. The messages go into a set, so only their
        // content is checked and not their order.
        OperationResult refused = list.invokeOperation("delete");
        assertFalse(refused.isSuccess());
        Set<String> errors = new HashSet<>();
        for (IOperateInfo info : refused.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        assertEquals(new HashSet<>(Arrays.asList("组织Org one未激活税务云专业许可。", "组织Org two未激活税务云专业许可。")), errors);
        assertEquals(2, Store.all("tpo_declare_main_tsd").size());

        Date[] y2023 = {Values.toDate("2023-01-01"), Values.toDate("2023-12-31")};
        Date[] y2022 = {Values.toDate("2022-01-01"), Values.toDate("2022-12-31")};
        // Per entity: org 100 in 2023 (to delete), org 100 in 2022 and org 200 in 2023 (both to
        // keep).
        for (String t : LEDGER) {
            put(t, 0, "taxorg", 100L, "skssqq", y2023[0], "skssqz", y2023[1]);
            put(t, 0, "taxorg", 100L, "skssqq", y2022[0], "skssqz", y2022[1]);
            put(t, 0, "taxorg", 200L, "skssqq", y2023[0], "skssqz", y2023[1]);
        }
        // An extra row for org 100 with no period. This entity ends with two rows like the rest,
        // so this row is removed along with the 2023 one.
        put("rdesd_fzz_gx_ftbl_tp", 0, "taxorg", 100L);

        // Only declaration 1 (org 100, 2023) is passed, so only that org and year may be cleared.
        new GxDraftDeleteOp().beginOperationTransaction(
                new BeginOperationTransactionArgs("delete", new DynamicObject[]{Store.find("tpo_declare_main_tsd", 1L)}));

        for (String t : LEDGER) {
            List<DynamicObject> left = Store.all(t);
            assertEquals(2, left.size(), t);
            Set<List<Object>> kept = new HashSet<>();
            for (DynamicObject row : left) {
                kept.add(Arrays.<Object>asList(row.getLong("taxorg"), row.getDate("skssqq")));
            }
            // The survivors must be exactly org 100 in 2022 and org 200 in 2023, compared as
            // (taxorg, skssqq) pairs.
            assertEquals(new HashSet<>(Arrays.asList(Arrays.<Object>asList(100L, y2022[0]),
                    Arrays.<Object>asList(200L, y2023[0]))), kept, t);
        }
        assertNull(Store.find("tpo_declare_main_tsd", 1L));
        assertNotNull(Store.find("tpo_declare_main_tsd", 2L));
        // Each declaration added one detail row, and only one is left, so the deleted
        // declaration's detail goes with it.
        assertEquals(1, Store.all("tpo_declare_detail_tsd").size());
    }
}
