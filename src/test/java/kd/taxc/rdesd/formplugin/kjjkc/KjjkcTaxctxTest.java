/*
 * Covers the kjjkc tax ledger list: a yearly sync that rebuilds system rows, and an import that
 * checks rows before saving them. setUp links tax orgs 100 and 200 to accounting orgs 101 and 201.
 * Org 300 is linked to 101 but is not set up as a tax org or taxpayer, and each accounting org has
 * one asset. The put helper here turns yyyy-MM-dd strings into dates before storing, and taxctx
 * reads back one year's rows of a given source in asset code order.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.filter.FilterColumn;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Imports;
import standin.Jobs;
import standin.Store;
import standin.Values;
import standin.View;

class KjjkcTaxctxTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(7L, 100L);
        Jobs.clear();
        // tax orgs 100 and 200 take charge of accounting orgs 101 and 201; 300 is a tax org the user may not use
        for (long t : new long[]{100L, 200L}) {
            put("bos_org", t, "number", "T" + t, "name", "Tax " + t, "fisaccounting", false);
            put("bos_org", t + 1, "number", "A" + (t + 1), "name", "Acc " + (t + 1), "fisaccounting", true);
            put("bastax_taxorg", t, "number", "T" + t, "name", "Tax " + t, "istaxpayer", true);
            put("tctb_tax_main", 0L, "orgid", t, "istaxpayer", true);
            put("bos_org_orgrelation", 0L, "taxorgid", t, "accountorgid", t + 1);
        }
        put("bos_org", 300L, "number", "T300", "name", "Tax 300", "fisaccounting", false);
        put("bos_org_orgrelation", 0L, "taxorgid", 300L, "accountorgid", 101L);
        put("tdm_asset_data", 31L, "assetcode", "A1", "assetname", "Lathe", "taxorg", 101L, "enable", "1", "rdaddition", "1");
        put("tdm_asset_data", 32L, "assetcode", "A2", "assetname", "Oven", "taxorg", 201L, "enable", "1", "rdaddition", "1");
    }

    /** Saves a record as {@link Fixture#put} does, a value written as yyyy-MM-dd taken as that date. */
    static DynamicObject put(String entity, long id, Object... keyValues) {
        // Works on a copy, so the caller's array is left unchanged. Key/value pairs are walked two
        // at a time, so an odd number of arguments would run past the end.
        Object[] values = keyValues.clone();
        for (int i = 0; i < values.length; i += 2) {
            values[i + 1] = values[i + 1] instanceof String && ((String) values[i + 1]).matches("\\d{4}-\\d\\d-\\d\\d")
                    ? Values.toDate(values[i + 1]) : values[i + 1];
        }
        return Fixture.put(entity, id, values);
    }

    /**
     * Rows with a null period are dropped before the year is formatted. Rows are sorted by
     * assetcode, so A1 comes before A2.
     */
    static List<DynamicObject> taxctx(String source, String year) {
        return Store.all("rdesd_kjjkc_taxctx").stream()
                .filter(o -> source.equals(o.getString("datasource")) && o.getString("accountingperiod") != null
                        && new java.text.SimpleDateFormat("yyyy").format(o.getDate("accountingperiod")).equals(year))
                .sorted((a, b) -> a.getString("assetcode").compareTo(b.getString("assetcode")))
                .collect(Collectors.toList());
    }

    @Test
    void syncRebuildsTheYearsSystemRowsAndRefreshesTheList() {
        // Asset 31 has records on 2024-01-31 (300) and 2024-06-30 (600). The synced A1 row is
        // expected to carry 300, without the 600 record dated after the 2024-03-31 depreciation
        // period.
        put("rdesd_kjjkc_asset", 0L, "accountorg", 101L, "taxcorg", 100L, "assetcode", 31L, "accountingperiod", "2024-01-31", "kjjkccost", new BigDecimal("300"));
        put("rdesd_kjjkc_asset", 0L, "accountorg", 101L, "taxcorg", 100L, "assetcode", 31L, "accountingperiod", "2024-06-30", "kjjkccost", new BigDecimal("600"));
        put("rdesd_kjjkc_asset", 0L, "accountorg", 201L, "taxcorg", 200L, "assetcode", 32L, "accountingperiod", "2024-02-29", "kjjkccost", new BigDecimal("500"));
        put("tdm_actual_depreciation", 0L, "org", 101L, "accountingperiod", "2024-03-31", "assetcode", "A1", "assetname", "Lathe",
                "calctaxbase", new BigDecimal("900"), "taxcurrentamount", new BigDecimal("90"), "taxyearamount", new BigDecimal("270"), "taxcumulativeamount", new BigDecimal("450"));
        put("tdm_actual_depreciation", 0L, "org", 201L, "accountingperiod", "2024-03-31", "assetcode", "A2", "assetname", "Oven",
                "calctaxbase", new BigDecimal("1000"), "taxcurrentamount", new BigDecimal("100"), "taxyearamount", new BigDecimal("300"), "taxcumulativeamount", new BigDecimal("300"));
        // Two old system rows. The 2024 one is expected to go during the 2024 sync, and the 2023
        // one to stay.
        put("rdesd_kjjkc_taxctx", 0L, "taxcorg", 100L, "org", 101L, "assetcode", "OLD", "accountingperiod", "2024-01-31", "datasource", "system");
        put("rdesd_kjjkc_taxctx", 0L, "taxcorg", 100L, "org", 101L, "assetcode", "OLD", "accountingperiod", "2023-12-31", "datasource", "system");

        View list = Host.list("rdesd_kjjkc_taxctx");
        FilterColumn col = list.getFilterColumns().get(0);
        // The tax org filter defaults to org 100. Its F7 offers 100 and 200 but not 300.
        assertEquals(Arrays.asList((Object) "100"), col.getDefaultValues());
        assertEquals(Arrays.asList(100L, 200L), list.filterContainerBeforeF7Select("taxcorg.id").getCustomQFilters().get(0).getValue());
        assertEquals(2, list.getListRows().size());

        list.invokeOperation("donothingsync");
        View dialog = list.lastChild();
        assertEquals("rdesd_importdata", dialog.getFormId());
        // The sync dialog opens with one org set. The test then picks both orgs and the year 2024.
        assertEquals(1, dialog.getModel().getDataEntity().getDynamicObjectCollection("org").size());
        dialog.setValue("org", new Object[]{100L, 200L});
        dialog.setValue("dateyear", Values.toDate("2024-01-01"));
        dialog.click("btnok");
        assertNull(Jobs.last().getError());
        // The job reports these four progress steps and no error.
        assertEquals(Arrays.asList(0, 1, 99, 100), Jobs.last().getProgress());
        dialog.close();

        List<DynamicObject> rows = taxctx("system", "2024");
        assertEquals(2, rows.size());
        DynamicObject a1 = rows.get(0);
        assertEquals("A1", a1.getString("assetcode"));
        assertEquals(100L, a1.getLong("taxcorg.id"));
        assertEquals(0, new BigDecimal("300").compareTo(a1.getBigDecimal("kjjkccost")));
        // 300 / 900 with ten decimal places. The cumulative amount is 450 × 300/900 = 150.
        assertEquals(new BigDecimal("0.3333333333"), a1.getBigDecimal("kjjkcper"));
        assertEquals(0, new BigDecimal("150").compareTo(a1.getBigDecimal("taxcumulativekjjamount").setScale(2, BigDecimal.ROUND_HALF_UP)));
        // A2: 500 / 1000 = 0.5, and the current amount is 100 × 0.5 = 50.
        assertEquals(new BigDecimal("0.5000000000"), rows.get(1).getBigDecimal("kjjkcper"));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(1).getBigDecimal("taxcurrentkjjamount")));
        assertEquals(1, taxctx("system", "2023").size());
        // The list now shows the kept 2023 row and the two new rows.
        assertEquals(3, list.getListRows().size());
    }

    @Test
    void importSavesValidRowsAndLogsInvalidOnes() {
        // A system row with the same orgs, asset and period as import row 1. The count of 2 saved
        // rows below shows that row 1 takes its place.
        put("rdesd_kjjkc_taxctx", 0L, "taxcorg", 100L, "org", 101L, "assetcode", "A1", "accountingperiod", "2024-03-31",
                "kjjkccost", new BigDecimal("1"), "calctaxbase", new BigDecimal("1"), "datasource", "system");
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("A101", "T100", "A1", "250", "1000"));
        // A zero base is allowed: the ratio is stored as 0 rather than failing.
        rows.add(row("A201", "T200", "A2", "100", "0"));
        // T100 is not an accounting org, so row 3 fails on the accounting org.
        rows.add(row("T100", "T100", "A1", "1", "1"));
        // T300 has no tax org record, so row 4 fails on the tax org.
        rows.add(row("A101", "T300", "A1", "1", "1"));
        // A2 belongs to accounting org 201, not 101, so row 5 fails on the asset.
        rows.add(row("A101", "T100", "A2", "1", "1"));
        ImportLogger log = Imports.run("rdesd_kjjkc_taxctx", rows);

        assertEquals(Arrays.asList(1, 2), log.getOkRows());
        assertEquals("核算组织不存在，请修改。", log.getMessage(3));
        assertEquals("税务组织不存在，请修改。", log.getMessage(4));
        assertEquals("可加计扣除资产不存在，请修改。", log.getMessage(5));
        List<DynamicObject> saved = Store.all("rdesd_kjjkc_taxctx");
        assertEquals(2, saved.size());
        DynamicObject a1 = saved.stream().filter(o -> "A1".equals(o.getString("assetcode"))).findFirst().get();
        // The asset name is filled in from the asset data, since import rows never carry it. The
        // ratio is 250 / 1000 = 0.25.
        assertEquals("Lathe", a1.getString("assetname"));
        assertEquals(new BigDecimal("0.2500000000"), a1.getBigDecimal("kjjkcper"));
        assertEquals(0, new BigDecimal("250").compareTo(a1.getBigDecimal("kjjkccost")));
        DynamicObject a2 = saved.stream().filter(o -> "A2".equals(o.getString("assetcode"))).findFirst().get();
        assertEquals("Oven", a2.getString("assetname"));
        assertEquals(0, BigDecimal.ZERO.compareTo(a2.getBigDecimal("kjjkcper")));
        assertTrue(log.isFailed(3) && log.isFailed(4) && log.isFailed(5));
    }

    /**
     * Builds one import row for 2024-03-31. Both orgs are given as number references, and the
     * amounts are given as strings.
     */
    private static Map<String, Object> row(String org, String taxcorg, String asset, String cost, String base) {
        Map<String, Object> r = new HashMap<>();
        r.put("org", number(org));
        r.put("taxcorg", number(taxcorg));
        r.put("assetcode", asset);
        r.put("accountingperiod", "2024-03-31");
        r.put("kjjkccost", cost);
        r.put("calctaxbase", base);
        return r;
    }

    private static Map<String, Object> number(String n) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", n);
        return m;
    }
}
