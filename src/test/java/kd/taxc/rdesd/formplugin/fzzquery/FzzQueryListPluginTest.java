/*
 * Tests the draft list of rdesd_draft_main through the Host, View and Store helpers. Each test
 * opens the list and drives its filters, operations or hyperlinks, then checks messages, child
 * forms and stored rows. setUp first seeds two taxpayer orgs, a second user and one draft per org.
 * lock adds an edit lock held by that second user, and tests call it before opening the list. The
 * last test skips the list and fills the summary template directly from seeded summary rows.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class FzzQueryListPluginTest {
    /**
     * Ids of the drafts for org 100 and org 200. Each test sees fresh values because setUp reseeds
     * before every test.
     */
    long d1;
    long d2;

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 300L, "u1");
        // Runs for org 100 and org 200 only, since the step of 100 passes the bound of 200 after
        // two rounds.
        for (long org = 100L; org <= 200L; org += 100L) {
            Fixture.taxpayerOrg(org, "ORG" + org, "Org " + org);
        }
        // User 2 ("u2") exists only so that lock can record a lock owner other than the current
        // user.
        put("bos_user", 2L, "name", "u2");
        d1 = draft("D1", 100L, "2023-12-31").getLong("id");
        d2 = draft("D2", 200L, "2023-09-30").getLong("id");
    }

    /**
     * Saves with id 0 and hands back the stored object, whose "id" setUp reads. The version comes
     * from the end date: "2023-12-31" ends in 12-31 and gives "hsqj", while "2023-09-30" gives
     * "dsyj".
     */
    static DynamicObject draft(String billno, long org, String end) {
        return put("rdesd_draft_main", 0L, "billno", billno, "taxorg", org, "startdate", Values.toDate("2023-01-01"),
                "enddate", Values.toDate(end), "version", end.endsWith("12-31") ? "hsqj" : "dsyj", "billstatus", "A");
    }

    /**
     * The lock row refers to the draft by its id as a string, together with the entity key and the
     * "edit" op key, and holds the full user object.
     */
    static void lock(long draft, long user) {
        put("bos_datalock", 0L, "objectid", String.valueOf(draft), "entitykey", "rdesd_draft_main", "opkey", "edit",
                "user", Store.find("bos_user", user));
    }

    @Test
    void browseDefaultsOrgFilterToAPermittedOrg() {
        View list = Host.list("rdesd_draft_main");
        CommonFilterColumn org = null;
        // Keeps the last column named taxorg.name. If none matches, org stays null and the next
        // assertion fails with a NullPointerException.
        for (FilterColumn c : list.getFilterColumns()) {
            if ("taxorg.name".equals(c.getFieldName())) {
                org = (CommonFilterColumn) c;
            }
        }
        // Only org 100 is preselected, although both orgs are offered below.
        assertEquals(Collections.singletonList("100"), org.getDefaultValues());
        List<String> offered = new ArrayList<>();
        for (ComboItem item : org.getComboItems()) {
            offered.add(item.getValue());
        }
        assertEquals(java.util.Arrays.asList("100", "200"), offered);
        assertEquals(2, list.getListRows().size());
        // The start date column is packed as the range "start-end" of the draft's period.
        assertEquals("2023-01-01-2023-12-31", list.packageListRows().get(0).get("startdate"));
    }

    @Test
    void newOrHyperlinkOpensTheWizard() {
        View list = Host.list("rdesd_draft_main");
        list.invokeOperation("new");
        View fresh = list.lastChild();
        assertEquals("rdesd_fzz_create", fresh.getFormId());
        assertTrue(fresh.getFormShowParameter().getCustomParams().containsKey("orgid"));
        // The new wizard gets the orgid key but no value for it.
        assertNull(fresh.getFormShowParameter().getCustomParams().get("orgid"));

        // List order is not assumed, so this picks whichever row holds d2.
        int row = list.getListRows().get(0).getLong("id") == d2 ? 0 : 1;
        list.hyperLinkClick("billlistap", "billno", row);
        View opened = list.lastChild();
        assertEquals("rdesd_fzz_create", opened.getFormId());
        // The hyperlink hands the draft's org, number and version to the wizard. d2 ends on 09-30,
        // so its version is "dsyj".
        assertEquals(200L, ((DynamicObject) opened.getValue("orgid")).getPkValue());
        assertEquals("D2", opened.getValue("draftnumber"));
        assertEquals("dsyj", opened.getValue("version"));
    }

    @Test
    void operationsOnDraftsLockedByAnotherUserAreRefused() {
        lock(d1, 2L);
        View list = Host.list("rdesd_draft_main");
        list.select(d1);
        list.invokeOperation("delete");
        // The delete is refused with a tip that names the lock holder u2 and the draft D1, and
        // both drafts remain.
        assertTrue(list.getTips().contains("u2正在编辑D1记录，请稍后再试或联系系统管理员。"), list.getAllMessages().toString());
        assertEquals(2, Store.all("rdesd_draft_main").size());

        // With both drafts locked, submit fails as a whole and d2 keeps bill status "A".
        lock(d2, 2L);
        list.select(d1, d2);
        list.invokeOperation("submit");
        assertEquals("操作失败。", list.getConfirms().get(0).getMessage());
        assertEquals("A", Store.find("rdesd_draft_main", d2).getString("billstatus"));
    }

    @Test
    void exportSummaryChecksSelectionThenLicence() {
        View list = Host.list("rdesd_draft_main");
        // The checks run in this order: no selection gives an error, two rows give a tip, and one
        // row reaches the licence check, which throws.
        list.invokeOperation("fzzhzbdc");
        assertTrue(list.getErrors().contains("请先选择需要导出的记录。"));
        list.select(d1, d2);
        list.invokeOperation("fzzhzbdc");
        assertTrue(list.getTips().contains("暂不支持批量导出辅助账报表，请选择一条进行导出。"));
        list.select(d1);
        KDBizException refused = assertThrows(KDBizException.class, () -> list.invokeOperation("fzzhzbdc"));
        assertEquals("组织Org 100未激活税务云专业许可。", refused.getMessage());
    }

    @Test
    void behindTheLicenceTheSummaryTemplateIsFilled() throws Exception {
        // Both summary tables get the same first row. Only the entity table gets a second row, so
        // its items hold 1225 and 75.
        for (String t : new String[]{"rdesd_fzz_hz_info", "rdesd_fzz_hz_entity"}) {
            put(t, 0L, "org", 100L, "skssqq", Values.toDate("2023-01-01"), "skssqz", Values.toDate("2023-12-31"), "ewblxh", "1",
                    "xmmc", "Item one", "ryrg", new java.math.BigDecimal("1225"), "jehjryrgxj", new java.math.BigDecimal("1300"));
        }
        put("rdesd_fzz_hz_entity", 0L, "org", 100L, "skssqq", Values.toDate("2023-01-01"), "skssqz", Values.toDate("2023-12-31"),
                "ewblxh", "2", "xmmc", "Item two", "ryrg", new java.math.BigDecimal("75"));
        DynamicObject template = kd.bos.servicehelper.QueryServiceHelper.queryOne("bdtaxr_template_main", "id,content_tag",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "HZB001")});
        DynamicObject draft = Store.find("rdesd_draft_main", d1);
        // Reads the template's values for org "100" over the draft's period, using "_" as the last
        // argument of queryData.
        java.util.Map<String, String> values = kd.taxc.rdesd.common.util.RdesdTemplateUtils.queryData(template.getLong("id"), "100",
                draft.getDate("startdate"), draft.getDate("enddate"), "_");
        StringBuilder text = new StringBuilder();
        // Renders the first sheet as text, with cells joined by '|' and one line per row, so each
        // assertion checks a label next to its value.
        try (java.io.InputStream in = kd.taxc.rdesd.common.util.ExcelUtils.getDownResultExcelFile(template, values);
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            for (org.apache.poi.ss.usermodel.Row r : book.getSheetAt(0)) {
                for (org.apache.poi.ss.usermodel.Cell c : r) {
                    text.append(c.toString()).append('|');
                }
                text.append('\n');
            }
        }
        // The total 1300 equals 1225 + 75, and it is also the jehjryrgxj value seeded on the first
        // rows.
        assertTrue(text.toString().contains("合计|1300"), text.toString());
        assertTrue(text.toString().contains("Item one|1225"), text.toString());
        assertTrue(text.toString().contains("Item two|75"), text.toString());
    }
}
