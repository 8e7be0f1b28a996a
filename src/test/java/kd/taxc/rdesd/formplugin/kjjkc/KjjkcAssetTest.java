/*
 * Covers the asset record of the kjjkc module, which ties an asset of accounting org 101 to
 * audited ledger projects of tax org 100. setUp seeds the orgs, assets, projects 41–43, two
 * audited ledger periods and ledger detail rows through hz. The list's project filter, the bill's
 * F7 lists and the project pick dialog draw on that data. The dialog gives each project its
 * deductible amount, what other bills already transferred, and this bill's amount, and it checks
 * their sum before closing. asset() stores records directly, so a test can start with amounts
 * already transferred.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.formplugin.kjjkc.KjjkcTaxctxTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Meta;
import standin.Store;
import standin.View;

class KjjkcAssetTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(7L, 100L);
        // Tax 300 is also linked to accounting org 101 below, but only tax org 100 is set up with
        // this helper. 100 is the only org the taxcorg F7 is expected to offer.
        Fixture.taxpayerOrg(100L, "T100", "Tax 100");
        put("bos_org", 101L, "number", "A101", "name", "Acc 101");
        put("bastax_taxorg", 300L, "number", "T300", "name", "Tax 300", "istaxpayer", true);
        put("bos_org_orgrelation", 0L, "taxorgid", 100L, "accountorgid", 101L);
        put("bos_org_orgrelation", 0L, "taxorgid", 300L, "accountorgid", 101L);
        // Assets 31 and 32 belong to accounting org 101 and are the ones offered once 101 is
        // chosen. Asset 33 sits on tax org 100 and is never offered.
        put("tdm_asset_data", 31L, "assetcode", "A1", "assetname", "Lathe", "taxorg", 101L);
        put("tdm_asset_data", 32L, "assetcode", "A2", "assetname", "Oven", "taxorg", 101L);
        put("tdm_asset_data", 33L, "assetcode", "B1", "assetname", "Other", "taxorg", 100L);
        put("rdesd_sbxmxx", 41L, "name", "Proj 41", "org", 100L, "eprojectstatus", "1", "enable", "1", "status", "C");
        put("rdesd_sbxmxx", 42L, "name", "Proj 42", "org", 100L, "eprojectstatus", "1", "enable", "1", "status", "C");
        // Project 43 has status "A". Its 700 is never offered, and the list filter holds only 41
        // and 42.
        put("rdesd_sbxmxx", 43L, "name", "Proj 43", "org", 100L, "eprojectstatus", "1", "enable", "1", "status", "A");
        // audited ledgers for 2023 and 2024; project 41 is in both, the later period counts
        put("rdesd_draft_main", 0L, "taxorg", 100L, "billstatus", "C", "startdate", "2023-01-01", "enddate", "2023-12-31");
        put("rdesd_draft_main", 0L, "taxorg", 100L, "billstatus", "C", "startdate", "2024-01-01", "enddate", "2024-12-31");
        put("rdesd_fzz_hz_info", 0L, "org", 100L, "sbbid", 9000L, "skssqq", "2023-01-01", "skssqz", "2023-12-31");
        put("rdesd_fzz_hz_info", 0L, "org", 100L, "sbbid", 9001L, "skssqq", "2024-01-01", "skssqz", "2024-12-31");
        hz(9000L, 41L, "800", "资本化", "2023");
        // Capitalised amounts for 2024: 41 → 1000 and 42 → 500. The 300 expensed row of 42 is not
        // in the totals the tests expect, for example 1500 = 1000 + 500.
        hz(9001L, 41L, "1000", "资本化", "2024");
        hz(9001L, 42L, "500", "资本化", "2024");
        hz(9001L, 43L, "700", "资本化", "2024");
        hz(9001L, 42L, "300", "费用化", "2024");
    }

    /**
     * Stores one ledger detail row for org 100 and the given year, always marked as completed.
     */
    private static void hz(long sbbid, long sbxm, String jjkc, String zclx, String year) {
        put("rdesd_fzz_hz_entity", 0L, "org", 100L, "sbbid", sbbid, "sbxm", sbxm, "jjkc", new BigDecimal(jjkc), "zclx", zclx,
                "wcqk", "已完成", "skssqq", year + "-01-01", "skssqz", year + "-12-31");
    }

    /**
     * Saves a record of accounting org 101, tax org 100 and one asset, with a single entry row
     * that transfers amount for project sbxm. The tests use it for amounts other bills already
     * moved.
     */
    private static DynamicObject asset(long assetcode, long sbxm, String amount) {
        DynamicObject o = Meta.newObject("rdesd_kjjkc_asset");
        o.set("accountorg", 101L);
        o.set("taxcorg", 100L);
        o.set("assetcode", assetcode);
        DynamicObject row = o.getDynamicObjectCollection("entryentity").addNew();
        row.set("sbxmdetail", sbxm);
        row.set("thisintangibleassets", new BigDecimal(amount));
        return Store.save(o);
    }

    @Test
    void maintainAssetRecordFromTheList() {
        View list = Host.list("rdesd_kjjkc_asset");
        CommonFilterColumn projects = (CommonFilterColumn) list.getFilterColumns().stream()
                .filter(c -> c.getFieldName().startsWith("sbxmnumber")).findFirst().get();
        assertEquals(Arrays.asList("41", "42"), projects.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // The F7 filter of the list's project field is limited to the same two ids as the combo.
        assertEquals(Arrays.asList(41L, 42L), list.filterContainerBeforeF7Select("sbxmnumber.id").getCustomQFilters().get(0).getValue());

        View blank = list.showBill(null);
        // Without an accounting org on the bill, the asset F7 has nothing to offer.
        assertTrue(blank.f7Rows(blank.f7("assetcode")).isEmpty()); // no accounting org yet
        // The accounting org filter set on the list is what seeds the new bill's accountorg.
        list.getControlFilters().setFilter("accountorg.id", "101");
        View bill = list.showBill(null);
        assertEquals(101L, bill.getModel().getDataEntity().getLong("accountorg.id"));
        assertEquals(Arrays.<Object>asList(31L, 32L), ids(bill.f7Rows(bill.f7("assetcode"))));
        assertEquals(Arrays.<Object>asList(100L), ids(bill.f7Rows(bill.f7("taxcorg"))));
        bill.setValue("taxcorg", 100L);
        bill.setValue("assetcode", 31L);

        BeforeF7SelectEvent pick = bill.f7("sbxmnumber");
        // The project F7 is cancelled and opens a pick dialog instead.
        assertTrue(pick.isCancel());
        View dialog = bill.lastChild();
        assertEquals("rdesd_kjjkccost", dialog.getFormId());
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(new int[]{0, 1}, 0);
        dialog.click("btnok");
        assertEquals(2, bill.getModel().getDataEntity().getDynamicObjectCollection("sbxmnumber").size());
        // 1000 (project 41, 2024) + 500 (project 42) = 1500, with one entry row per picked
        // project.
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) bill.getValue("kjjkccost")));
        assertEquals(2, bill.getModel().getEntryEntity("entryentity").size());

        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.all("rdesd_kjjkc_asset").get(0);
        assertEquals(31L, saved.getLong("assetcode.id"));
        View again = list.showBill(saved.getPkValue());
        // Once saved, the two orgs and the asset can no longer be edited.
        assertFalse(again.getEnable("accountorg") || again.getEnable("taxcorg") || again.getEnable("assetcode"));
    }

    @Test
    void aNewBillCountsWhatOtherBillsTransferred() {
        // Another bill (asset 32) already moved 200 of project 41.
        asset(32L, 41L, "200");
        View list = Host.list("rdesd_kjjkc_asset");
        list.getControlFilters().setFilter("accountorg.id", "101");
        View bill = list.showBill(null);
        bill.setValue("taxcorg", 100L);
        bill.f7("sbxmnumber");
        DynamicObject p41 = bill.lastChild().getModel().getEntryEntity("entryentity").stream()
                .filter(r -> r.getLong("sbxmnumber.id") == 41L).findFirst().get();
        assertEquals(0, new BigDecimal("200").compareTo(p41.getBigDecimal("alreadyintangible")));
        // Left for this bill: 1000 − 200 = 800.
        assertEquals(0, new BigDecimal("800").compareTo(p41.getBigDecimal("thisintangibleassets")));
    }

    @Test
    void pickProjectsReturnsIdsTotalAndAmountsPerProject() {
        asset(32L, 41L, "200");
        DynamicObject mine = asset(31L, 41L, "700");
        // Adds a second row for project 42 and saves again, so the bill now holds 41 → 700 and 42
        // → 500.
        mine.getDynamicObjectCollection("entryentity").addNew().set("sbxmdetail", 42L);
        mine.getDynamicObjectCollection("entryentity").get(1).set("thisintangibleassets", new BigDecimal("500"));
        Store.save(mine);
        View list = Host.list("rdesd_kjjkc_asset");
        View bill = list.showBill(mine.getPkValue());
        bill.f7("sbxmnumber");
        View dialog = bill.lastChild();
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        DynamicObject p41 = rows.get(0).getLong("sbxmnumber.id") == 41L ? rows.get(0) : rows.get(1);
        int r41 = rows.indexOf(p41);
        assertEquals(0, new BigDecimal("1000").compareTo(p41.getBigDecimal("kjjkcamount")));
        // 200 from the other bill + 700 from this one = 900. This bill's own rows show as
        // preselected.
        assertEquals(0, new BigDecimal("900").compareTo(p41.getBigDecimal("alreadyintangible")));
        assertEquals(0, new BigDecimal("700").compareTo(p41.getBigDecimal("thisintangibleassets")));
        assertEquals(2, ((EntryGrid) dialog.getControl("entryentity")).getSelectRows().length);

        dialog.entryRowClick("entryentity", r41);
        dialog.setValue("thisintangibleassets", new BigDecimal("900"), r41);
        // Editing this bill's amount updates the total at once: 200 + 900 = 1100, which is more
        // than the 1000 deductible.
        assertEquals(0, new BigDecimal("1100").compareTo(p41.getBigDecimal("alreadyintangible")));
        dialog.click("btnok");
        // The tip gives the 1-based row number, and the dialog stays open until the total is ≤
        // 1000.
        assertEquals("请修改第" + (r41 + 1) + "行\"本次转无形资产金额\"，使累计转无形资产金额≤可加计扣除金额。", dialog.getTips().get(0));
        assertFalse(dialog.isClosed());

        dialog.setValue("thisintangibleassets", new BigDecimal("800"), r41);
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(new int[]{0, 1}, r41);
        // 200 + 800 = 1000 passes, and the bill total becomes 800 + 500 = 1300.
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) bill.getValue("kjjkccost")));
        DynamicObjectCollection entry = bill.getModel().getEntryEntity("entryentity");
        assertEquals(2, entry.size());
        for (DynamicObject r : entry) {
            assertEquals(r.getLong("sbxmdetail.id") == 41L ? 800 : 500, r.getBigDecimal("thisintangibleassets").intValue());
        }
    }
}
