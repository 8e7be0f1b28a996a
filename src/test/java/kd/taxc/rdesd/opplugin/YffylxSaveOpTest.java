/*
 * Tests the save validation on rdesd_cost_type. A new record is refused when its number or its
 * name is already in use, with one message per clash joined by a newline. Saving an existing
 * record again under its own number is accepted.
 */
package kd.taxc.rdesd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.View;

class YffylxSaveOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
    }

    /**
     * Each call opens a fresh form, so every save tries to create a new record.
     */
    static OperationResult save(String number, String name) {
        View form = Host.open("rdesd_cost_type");
        form.setValue("number", number);
        form.setValue("name", name);
        return form.invokeOperation("save");
    }

    @Test
    void duplicateNumberOrNameIsRefused() {
        assertTrue(save("C01", "Staff").isSuccess());
        assertTrue(save("C02", "Materials").isSuccess());
        assertEquals("已存在相同的研发费用类型编号，请修改。", save("C01", "Other").getMessage());
        assertEquals("已存在相同的研发费用类型名称，请修改。", save("C03", "Materials").getMessage());
        // "C02" clashes with the Materials number and "Staff" with the first name, so both
        // messages come back, number first.
        assertEquals("已存在相同的研发费用类型编号，请修改。\n已存在相同的研发费用类型名称，请修改。", save("C02", "Staff").getMessage());
        assertEquals(2, Store.all("rdesd_cost_type").size());

        // The edited record keeps its own number "C01". The check has to ignore the record being
        // saved, or this save would be refused.
        View form = Host.list("rdesd_cost_type").showBill(Store.all("rdesd_cost_type").get(0).getPkValue());
        form.setValue("name", "Staff costs");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("Staff costs", Store.all("rdesd_cost_type").get(0).getString("name"));
    }
}
