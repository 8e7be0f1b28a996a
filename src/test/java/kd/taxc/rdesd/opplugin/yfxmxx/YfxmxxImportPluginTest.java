/*
 * Runs an import of five yfxmxx rows and checks which rows are saved and which are logged, with
 * the message for each. The helpers build each row as a map whose reference fields are given by
 * number. The IPRs of a row go in as entry rows under entryentity. The test then checks the
 * datasource and org of the saved records, and that the one valid IPR now points at the first
 * saved record.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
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

class YfxmxxImportPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
    }

    /**
     * A reference given by its number alone, as a one-key map.
     */
    static Map<String, Object> num(String number) {
        return Collections.<String, Object>singletonMap("number", number);
    }

    /**
     * Dates are fixed to 2023. Each ipr number becomes one entry row whose gxzscq field is that
     * reference.
     */
    static Map<String, Object> row(String org, String project, String... iprs) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("org", num(org));
        r.put("baseproject", num(project));
        r.put("start", "2023-01-01");
        r.put("gatherendtime", "2023-12-31");
        List<Object> entry = new ArrayList<>();
        for (String ipr : iprs) {
            entry.add(Collections.singletonMap("gxzscq", num(ipr)));
        }
        r.put("entryentity", entry);
        return r;
    }

    @Test
    void importSavesGoodRowsAndLogsBadOnes() {
        // Each org exists both as a plain org and as a taxpayer tax org, with the same id and the
        // number ORG100 or ORG200.
        for (long org : new long[]{100L, 200L}) {
            put("bos_org", org, "number", "ORG" + org, "name", "Org " + org);
            put("bastax_taxorg", org, "number", "ORG" + org, "name", "Org " + org, "istaxpayer", true);
        }
        // P1 belongs to org 100 and P2 to org 200. P3 has no createorg, yet row 2 with P3 is
        // accepted.
        put("bd_project", 501L, "number", "P1", "createorg", 100L);
        put("bd_project", 502L, "number", "P2", "createorg", 200L);
        put("bd_project", 503L, "number", "P3");
        // IPR11 is valid (isvalidipr "1") and IPR13 is not ("0"), and neither is linked yet.
        put("tdm_high_tech_ipr", 11L, "number", "IPR11", "isvalidipr", "1", "yfxmxx", 0L);
        put("tdm_high_tech_ipr", 13L, "number", "IPR13", "isvalidipr", "0", "yfxmxx", 0L);

        ImportLogger log = Imports.run("rdesd_yfxmxx", Arrays.asList(
                row("ORG100", "P1", "IPR11"), row("ORG100", "P3"), row("NOPE", "P1"),
                row("ORG100", "P2"), row("ORG100", "P1", "IPR11", "IPR13")));

        // Rows are counted from 1. Rows 1 and 2 pass. Row 3 names an unknown org, and row 4 names
        // org 200's project P2 under ORG100. Row 5 lists the lapsed IPR13, so it is refused even
        // though its other IPR is valid.
        assertEquals(Arrays.asList(1, 2), log.getOkRows());
        assertEquals(Arrays.asList(3, 4, 5), log.getFailedRows());
        assertEquals("税务组织NOPE不存在。", log.getMessage(3));
        assertEquals("税务组织ORG100不存在税务项目编号P2。", log.getMessage(4));
        assertEquals("知识产权编号：【IPR13】已失效，请修改。", log.getMessage(5));
        List<DynamicObject> saved = Store.all("rdesd_yfxmxx");
        assertEquals(2, saved.size());
        for (DynamicObject y : saved) {
            assertEquals("1", y.getString("datasource"));
            assertEquals(100L, y.getDynamicObject("org").getPkValue());
        }
        // The check takes the first stored record to be row 1's, the only saved row that lists
        // IPR11.
        assertEquals(saved.get(0).getLong("id"), Store.find("tdm_high_tech_ipr", 11L).getLong("yfxmxx"));
    }
}
