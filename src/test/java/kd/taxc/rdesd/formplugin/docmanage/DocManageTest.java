/*
 * Drives the document-management list forms of the GXRD and YFJJ entities through Host views, then
 * checks the records left in Store after each action. setUp rebuilds a fixture of three orgs, of
 * which only 100 and 200 are taxpayers, plus two sbxmxx projects and four document tags, so every
 * test starts from the same data. The upload helper opens the dialog from a list, fills it and
 * submits it, and the tests build on it to download, tag, filter and open tags. Records are found
 * by docname through doc, which returns the first match, so doc is only called for names that stay
 * unique.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import static kd.taxc.rdesd.Fixture.ids;
import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class DocManageTest {
    private static final String GXRD = "rdesd_gxrd_docmanage";
    private static final String YFJJ = "rdesd_yfjj_docmanage";

    @BeforeEach
    void setUp() {
        // Resets the shared fixture before each test; later assertions take 100 as the default
        // org, e.g. an upload with no org chosen lands on orgfield 100.
        Fixture.reset(7L, 100L);
        // All three orgs exist as bos_org rows, but only 100 and 200 are also stored below as tax
        // orgs and taxpayers, which is why the org filters list 100 and 200 and never 300.
        for (long org : new long[]{100L, 200L, 300L}) {
            put("bos_org", org, "number", "O" + org, "name", "Org " + org, "masterid", org);
        }
        for (long org : new long[]{100L, 200L}) {
            put("bastax_taxorg", org, "number", "O" + org, "name", "Org " + org, "istaxpayer", true);
            put("tctb_tax_main", 0L, "orgid", org, "istaxpayer", true);
        }
        // Project 41 belongs to org 100 and 42 to org 300, so org-limited project pickers and
        // filters accept 41 and reject 42.
        put("rdesd_sbxmxx", 41L, "number", "S41", "name", "Proj 41", "org", 100L);
        put("rdesd_sbxmxx", 42L, "number", "S42", "name", "Proj 42", "org", 300L);
        // Each tag differs from 61 in one attribute: 62 has docuse jjkc, 63 belongs to org 200 and
        // 64 is disabled, so the pickers' expected lists show which attribute excludes a tag.
        put("rdesd_document_tag", 61L, "name", "Gx tag", "createorg", 100L, "docuse", "gxrd", "enable", "1");
        put("rdesd_document_tag", 62L, "name", "Jj tag", "createorg", 100L, "docuse", "jjkc", "enable", "1");
        put("rdesd_document_tag", 63L, "name", "Other org", "createorg", 200L, "docuse", "gxrd", "enable", "1");
        put("rdesd_document_tag", 64L, "name", "Disabled", "createorg", 100L, "docuse", "gxrd", "enable", "0");
    }

    /** Opens the upload dialog from the list, fills it and clicks OK. */
    private static View upload(View list, Map<String, Object> values, String... files) {
        // The upload operation opens the dialog as the list's newest child, which lastChild picks
        // up.
        list.invokeOperation("upload");
        View dialog = list.lastChild();
        for (Map.Entry<String, Object> v : values.entrySet()) {
            dialog.setValue(v.getKey(), v.getValue());
        }
        List<Map<String, Object>> atts = new ArrayList<>();
        for (String f : files) {
            Map<String, Object> att = new HashMap<>();
            // Each file spec is name=content split at the first '=', e.g. "a.txt=alpha" gives name
            // a.txt with content alpha; a spec without '=' makes substring throw.
            att.put("name", f.substring(0, f.indexOf('=')));
            // The content goes to the temp file cache and the attachment row carries the returned
            // temp URL, which is what the dialog reads when OK is clicked.
            att.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1).getBytes(StandardCharsets.UTF_8), 5000));
            atts.add(att);
        }
        ((AttachmentPanel) dialog.getControl("attchment")).setAttachmentData(atts);
        // Returns the dialog even when validation keeps it open, so callers can read its tips and
        // isClosed.
        dialog.click("btnok");
        return dialog;
    }

    /**
     * Builds an ordered map from alternating key/value arguments, so dialog fields are set in the
     * order given; an odd count throws on kv[i + 1].
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Returns the first stored record of the entity with this docname, or null when none matches.
     */
    private static DynamicObject doc(String entity, String name) {
        return Store.all(entity).stream().filter(o -> name.equals(o.getString("docname"))).findFirst().orElse(null);
    }

    /**
     * Reads a temp-cache download back as UTF-8 text.
     */
    private static String read(String tempUrl) throws IOException {
        return IOUtils.toString(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl), StandardCharsets.UTF_8);
    }

    @Test
    void uploadCreatesOrOverwritesRecordsAndRefreshesTheList() throws IOException {
        View list = Host.list(GXRD);
        // No org is chosen, so both records take the default org 100; each is stored as a draft
        // with status A, a bill number prefixed by the entity, and its file in the attachment
        // service.
        View dialog = upload(list, values("year", Values.toDate("2024-01-01"), "documenttag", 61L), "a.txt=alpha", "b.txt=beta");
        assertTrue(dialog.isClosed());
        assertEquals(2, list.getListRows().size());
        DynamicObject a = doc(GXRD, "a.txt");
        assertEquals(100L, a.getLong("orgfield.id"));
        assertEquals(61L, a.getLong("documenttag.id"));
        assertEquals("A", a.getString("billstatus"));
        assertTrue(a.getString("billno").startsWith("RDESD_GXRD_DOCMANAGE-"));
        assertEquals("alpha", IOUtils.toString(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                .getInputStream(a.getString("url")), StandardCharsets.UTF_8));

        // Same name and year without cover: the dialog stays open with a tip and writes nothing,
        // and its tag picker offers 61 and 62, leaving out 63 of org 200 and the disabled 64.
        View again = upload(list, values("year", Values.toDate("2024-01-01")), "a.txt=new");
        assertEquals("文件“a.txt”已存在。", again.getTips().get(0));
        assertFalse(again.isClosed());
        assertEquals(Arrays.<Object>asList(61L, 62L), ids(again.f7Rows(again.f7("documenttag"))));

        // With cover set, a.txt is overwritten in place and c.txt added, so the count goes from 2
        // to 3 rather than 4, and a.txt takes the new tag and content.
        View cover = upload(list, values("year", Values.toDate("2024-01-01"), "documenttag", 62L, "cover", true), "a.txt=new", "c.txt=gamma");
        assertTrue(cover.isClosed());
        assertEquals(3, Store.all(GXRD).size());
        assertEquals(62L, doc(GXRD, "a.txt").getLong("documenttag.id"));
        assertEquals("new", IOUtils.toString(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                .getInputStream(doc(GXRD, "a.txt").getString("url")), StandardCharsets.UTF_8));

        // Moving b.txt to status C makes it refuse an overwrite even with cover set.
        DynamicObject b = doc(GXRD, "b.txt");
        b.set("billstatus", "C");
        Store.save(b);
        View audited = upload(list, values("year", Values.toDate("2024-01-01"), "cover", true), "b.txt=x");
        assertEquals("文件“b.txt”已存在的数据不是暂存状态，不能覆盖。", audited.getTips().get(0));
        // An upload with no files and one with no year are each rejected with their own tip.
        assertEquals("请上传文件。", upload(list, values("year", Values.toDate("2024-01-01"))).getTips().get(0));
        assertEquals("请按要求填写“年度”。", upload(list, values()).getTips().get(0));

        // This entity keys uploads by the basedatafield project rather than a year; its picker
        // offers only project 41 of org 100, not 42 of org 300.
        View yfjj = Host.list(YFJJ);
        upload(yfjj, values("basedatafield", 41L), "p.txt=plan", "q.txt=quote");
        assertEquals(2, yfjj.getListRows().size());
        assertEquals(41L, doc(YFJJ, "p.txt").getLong("sbxmxx.id"));
        View yDialog = upload(yfjj, values("basedatafield", 41L), "p.txt=plan");
        assertEquals("文件“p.txt”已存在。", yDialog.getTips().get(0));
        assertEquals(Arrays.<Object>asList(41L), ids(yDialog.f7Rows(yDialog.f7("basedatafield"))));
    }

    @Test
    void downloadGivesOneFileOrAZipOfTheSelection() throws IOException {
        View list = Host.list(GXRD);
        // The same name a.txt under two different years is accepted, giving three records, two of
        // them named a.txt.
        upload(list, values("year", Values.toDate("2024-01-01")), "a.txt=alpha", "b.txt=beta");
        upload(list, values("year", Values.toDate("2023-01-01")), "a.txt=older");
        List<Object> all = ids(Store.all(GXRD));

        // A single selected record downloads its file as it is, with no zip.
        list.select(doc(GXRD, "b.txt").getPkValue());
        list.invokeOperation("down");
        assertEquals(1, list.getDownloads().size());
        assertEquals("beta", read(list.getDownloads().get(0)));

        // Several selected records download as one zip named with today's date in yyyyMMdd; the
        // second a.txt becomes a(1).txt, and since which copy gets which name is not fixed, the
        // contents are compared sorted.
        list.select(all.toArray());
        list.invokeOperation("down");
        String zipUrl = list.getDownloads().get(1);
        assertTrue(zipUrl.endsWith("name=高新认定文档管理" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".zip"), zipUrl);
        Map<String, String> entries = new HashMap<>();
        // Reads every zip entry into a name-to-content map; IOUtils.toString stops at the end of
        // the current entry because ZipInputStream reports end of stream there.
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(zipUrl))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
            }
        }
        assertEquals(3, entries.size());
        assertEquals("beta", entries.get("b.txt"));
        assertEquals(Arrays.asList("alpha", "older"), Arrays.asList(entries.get("a.txt"), entries.get("a(1).txt")).stream().sorted().collect(Collectors.toList()));
        assertEquals("下载完成。", list.getSuccesses().get(0));

        // Finds the list row index of b.txt so the hyperlink click hits that row.
        int row = list.getListRows().indexOf(list.getListRows().stream().filter(o -> "b.txt".equals(o.getString("docname"))).findFirst().get());
        // Clicking the docname link downloads that file directly as the third download and opens
        // no bill form of the entity.
        list.hyperLinkClick("billlistap", "docname", row);
        assertEquals(3, list.getDownloads().size());
        assertEquals("beta", read(list.getDownloads().get(2)));
        assertTrue(list.getChildren().stream().noneMatch(v -> GXRD.equals(v.getFormId())));

        // The zip name depends on the entity, so this list's zip carries its own prefix.
        View yfjj = Host.list(YFJJ);
        upload(yfjj, values("basedatafield", 41L), "p.txt=plan", "q.txt=quote");
        yfjj.select(ids(Store.all(YFJJ)).toArray());
        yfjj.invokeOperation("down");
        assertTrue(yfjj.getDownloads().get(0).contains("name=研发加计文档管理"));
    }

    @Test
    void tagDraftDocumentsOfOneOrg() {
        View list = Host.list(GXRD);
        upload(list, values("year", Values.toDate("2024-01-01")), "a.txt=alpha", "b.txt=beta");
        // z.txt is uploaded for org 200 through basedatafield, putting a second org into the same
        // list.
        upload(list, values("basedatafield", 200L, "year", Values.toDate("2024-01-01")), "z.txt=zeta");
        Object a = doc(GXRD, "a.txt").getPkValue();
        Object b = doc(GXRD, "b.txt").getPkValue();

        // A selection mixing orgs 100 and 200 is refused with a tip.
        list.select(a, doc(GXRD, "z.txt").getPkValue());
        list.invokeOperation("labeldoctag");
        assertEquals("请选择同一组织的数据进行操作。", list.getTips().get(0));

        // Two drafts of org 100 open the label dialog, whose picker offers only 61: 62 has the
        // other docuse, 63 another org, and 64 is disabled.
        list.select(a, b);
        list.invokeOperation("labeldoctag");
        View dialog = list.lastChild();
        assertEquals("redesd_label_doc_tag", dialog.getFormId());
        assertEquals(Arrays.<Object>asList(61L), ids(dialog.f7Rows(dialog.f7("documenttag"))));
        dialog.setValue("documenttag", 61L);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("标签批注成功。", list.getSuccesses().get(0));
        // Only the selected records get the tag; z.txt keeps none, read as id 0.
        assertEquals(61L, doc(GXRD, "a.txt").getLong("documenttag.id"));
        assertEquals(61L, doc(GXRD, "b.txt").getLong("documenttag.id"));
        assertEquals(0L, doc(GXRD, "z.txt").getLong("documenttag.id"));

        // Once b.txt leaves draft status the same selection is refused; this is the list's second
        // tip, at index 1.
        DynamicObject audited = doc(GXRD, "b.txt");
        audited.set("billstatus", "C");
        Store.save(audited);
        list.invokeOperation("labeldoctag");
        assertEquals("请选择单据状态等于暂存的数据进行操作。", list.getTips().get(1));

        // For this entity the label picker offers only tag 62, whose docuse is jjkc, and OK tags
        // every selected record.
        View yfjj = Host.list(YFJJ);
        upload(yfjj, values("basedatafield", 41L), "p.txt=plan", "q.txt=quote");
        yfjj.select(ids(Store.all(YFJJ)).toArray());
        yfjj.invokeOperation("labeldoctag");
        View yDialog = yfjj.lastChild();
        assertEquals(Arrays.<Object>asList(62L), ids(yDialog.f7Rows(yDialog.f7("documenttag"))));
        yDialog.setValue("documenttag", 62L);
        yDialog.click("btnok");
        assertTrue(Store.all(YFJJ).stream().allMatch(o -> o.getLong("documenttag.id") == 62L));
    }

    @Test
    void listFiltersAreLimitedToPermittedOrgs() {
        // The first filter column is the org filter; its items are the taxpayer orgs 100 and 200,
        // with 100 as default.
        View gx = Host.list(GXRD);
        CommonFilterColumn org = (CommonFilterColumn) gx.getFilterColumns().get(0);
        assertEquals(Arrays.asList("100", "200"), org.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals(Arrays.<Object>asList("100"), org.getDefaultValues());
        // Before the org F7 opens, a custom filter limits it to the same ids 100 and 200.
        assertEquals(Arrays.asList(100L, 200L), gx.filterContainerBeforeF7Select("orgfield.name").getCustomQFilters().get(0).getValue());

        // With the non-taxpayer org 300 as current org, the other list still offers two orgs and
        // defaults to 100, not 300.
        RequestContext.get().setOrgId(300L);
        View yf = Host.list(YFJJ);
        FilterColumn yOrg = yf.getFilterColumns().stream().filter(c -> c.getFieldName().equals("sbxmxx.org.name")).findFirst().get();
        assertEquals(2, ((CommonFilterColumn) yOrg).getComboItems().size());
        assertEquals(Arrays.<Object>asList("100"), yOrg.getDefaultValues());
        // Choosing a project filter adds a condition on org that accepts project 41 of org 100 and
        // rejects 42 of org 300.
        QFilter projects = yf.filterColumnSetFilter("sbxmxx.name").getCustomQFilters().get(0);
        assertEquals("org", projects.getProperty());
        assertTrue(projects.test(Store.find("rdesd_sbxmxx", 41L)));
        assertFalse(projects.test(Store.find("rdesd_sbxmxx", 42L)));
        assertTrue(yf.filterContainerBeforeF7Select("sbxmxx.id").getCustomQFilters().get(0).test(Store.find("rdesd_sbxmxx", 41L)));
        assertEquals(Arrays.asList(100L, 200L), yf.filterContainerBeforeF7Select("sbxmxx.org.name").getCustomQFilters().get(0).getValue());
    }

    @Test
    void docuseIsLockedOnlyForATagInUse() {
        // A GXRD record referring to tag 61 puts that tag in use.
        put(GXRD, 0L, "docname", "a.txt", "documenttag", 61L);
        // Tag 61 opens with docuse disabled; the unused tag 63 opens with no enable state set, so
        // getEnable gives null rather than true.
        assertFalse(open(61L).getEnable("docuse"));
        assertNull(open(63L).getEnable("docuse"));
    }

    /**
     * Opens a document tag in its bill form by primary key.
     */
    private static View open(long tag) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("rdesd_document_tag");
        p.setPkId(tag);
        return Host.open(p);
    }
}
