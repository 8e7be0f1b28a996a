package kd.taxc.rdesd.opplugin.yfxmxx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.View;

class YfxmxxDeleteOpTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        Host.clear();
        RequestContext ctx = RequestContext.getOrCreate();
        ctx.setCurrUserId(1L);
        ctx.setOrgId(100L);
    }

    static DynamicObject put(String entity, long id, Object... kv) {
        DynamicObject o = Meta.newObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(o);
    }

    @Test
    void deleteUnlinksTheIprs() {
        put("rdesd_yfxmxx", 1L, "number", "Y1");
        put("rdesd_yfxmxx", 2L, "number", "Y2");
        put("rdesd_yfxmxx", 3L, "number", "Y3");
        put("tdm_high_tech_ipr", 11L, "yfxmxx", 1L);
        put("tdm_high_tech_ipr", 12L, "yfxmxx", 2L);
        put("tdm_high_tech_ipr", 13L, "yfxmxx", 3L);
        View list = Host.list("rdesd_yfxmxx");
        list.select(1L, 2L);
        assertTrue(list.invokeOperation("delete").isSuccess());

        assertNull(Store.find("rdesd_yfxmxx", 1L));
        assertNull(Store.find("rdesd_yfxmxx", 2L));
        assertEquals(1, list.getListRows().size());
        assertEquals(0L, Store.find("tdm_high_tech_ipr", 11L).getLong("yfxmxx"));
        assertEquals(0L, Store.find("tdm_high_tech_ipr", 12L).getLong("yfxmxx"));
        assertEquals(3L, Store.find("tdm_high_tech_ipr", 13L).getLong("yfxmxx"));
    }
}
