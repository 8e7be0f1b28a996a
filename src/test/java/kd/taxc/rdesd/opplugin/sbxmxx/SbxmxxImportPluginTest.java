/*
 * Tests importing rdesd_sbxmxx rows. Each row names its org by number and lists bd_project
 * numbers. The import resolves each number to the rdesd_yfxmxx record built on that project. A
 * second run with override keys org, number and name replaces the matching record's fields and
 * entries instead of adding a new record.
 */
package kd.taxc.rdesd.opplugin.sbxmxx;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.rdesd.Fixture;
import standin.Imports;
import standin.Store;

class SbxmxxImportPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
        put("bos_org", 100L, "number", "ORG1", "name", "Org one");
        // Project i has id 500 + i and number "P" + i, and yfxmxx record i points at it, so "P2"
        // must resolve to yfxmxx id 2.
        for (long i = 1; i <= 3; i++) {
            put("bd_project", 500 + i, "number", "P" + i);
            put("rdesd_yfxmxx", i, "number", "Y" + i, "baseproject", 500 + i, "org", 100L);
        }
    }

    /**
     * Builds one import row as nested maps. Reference fields are given as a map holding a number,
     * and entryentity has one entry per project number. Purpose is always ",jjkc,".
     */
    static Map<String, Object> row(String number, String name, String... projects) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("org", Collections.singletonMap("number", "ORG1"));
        r.put("number", number);
        r.put("name", name);
        r.put("purpose", ",jjkc,");
        Object[] entry = new Object[projects.length];
        for (int i = 0; i < projects.length; i++) {
            entry[i] = Collections.singletonMap("baseproject", Collections.singletonMap("number", projects[i]));
        }
        r.put("entryentity", Arrays.asList(entry));
        return r;
    }

    /**
     * Returns the yfxmxx reference ids of the record's entry rows, in entry order.
     */
    static List<Object> projects(DynamicObject s) {
        return ids(s.getDynamicObjectCollection("entryentity"), "yfxmxx");
    }

    @Test
    void importResolvesProjectsAndOverridesByOrgAndNumber() {
        ImportLogger log = Imports.run("rdesd_sbxmxx", Arrays.asList(row("S1", "First", "P1", "P2"), row("S2", "Second", "P3")));
        // Both rows succeed; okay rows are counted from 1.
        assertEquals(Arrays.asList(1, 2), log.getOkRows());
        List<DynamicObject> saved = Store.all("rdesd_sbxmxx");
        assertEquals(2, saved.size());
        // datasource "1" is not in the row built by row(), so the import sets it.
        assertEquals("1", saved.get(0).getString("datasource"));
        assertEquals(Arrays.<Object>asList(1L, 2L), projects(saved.get(0)));
        assertEquals(Arrays.<Object>asList(3L), projects(saved.get(1)));

        // S1 under ORG1 matches the first record on the key fields, so the count stays at two. Its
        // name is replaced, and its entries shrink from P1,P2 to P1 alone.
        log = Imports.run("rdesd_sbxmxx", Arrays.asList(row("S1", "First again", "P1")), "org,number,name");
        assertEquals(Arrays.asList(1), log.getOkRows());
        saved = Store.all("rdesd_sbxmxx");
        assertEquals(2, saved.size());
        assertEquals("First again", saved.get(0).getString("name"));
        assertEquals(Arrays.<Object>asList(1L), projects(saved.get(0)));
    }
}
