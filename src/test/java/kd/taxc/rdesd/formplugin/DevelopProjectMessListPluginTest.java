/*
 * Exercises the list view of rdesd_yfxmxx records. It covers four operations: the sbsb
 * questionnaire flow that sets sfkjjkc, hyperlinks that reopen earlier answers, bulk changes of
 * the end and gathering-end dates through a dialog, and the creation of rdesd_sbxmxx records by
 * newsbxm. setUp seeds two orgs, three bd_project rows and three yfxmxx records: Y1 and Y2 under
 * org 100, and Y3 under org 200. The helpers read the stored flag back from Store and simulate a
 * finished questionnaire that hands totalScore and metadataids to the list.
 */
package kd.taxc.rdesd.formplugin;

import static kd.taxc.rdesd.Fixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.taxc.rdesd.Fixture;
import standin.Host;
import standin.Store;
import standin.Values;
import standin.View;

class DevelopProjectMessListPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset(1L, 100L);
        put("bos_org", 100L, "number", "ORG1", "name", "Org one");
        put("bos_org", 200L, "number", "ORG2", "name", "Org two");
        put("bd_project", 501L, "number", "P1", "name", "Project one");
        put("bd_project", 502L, "number", "P2", "name", "Project two");
        put("bd_project", 503L, "number", "P3", "name", "Project three");
        put("rdesd_yfxmxx", 1L, "number", "Y1", "org", 100L, "baseproject", 501L, "status", "A");
        put("rdesd_yfxmxx", 2L, "number", "Y2", "org", 100L, "baseproject", 502L, "status", "C");
        put("rdesd_yfxmxx", 3L, "number", "Y3", "org", 200L, "baseproject", 503L, "status", "C");
    }

    /**
     * Reads from Store rather than from the list view, so the assertions see what the plugin
     * actually saved.
     */
    static String sfkjjkc(long id) {
        return Store.find("rdesd_yfxmxx", id).getString("sfkjjkc");
    }

    /**
     * The parent receives totalScore and metadataids before the child closes. The tests pass a
     * score of -1 for a re-survey.
     */
    static void answer(View questionnaire, int score, List<String> ids) {
        Map<String, Object> back = new HashMap<>();
        back.put("totalScore", score);
        back.put("metadataids", ids);
        questionnaire.returnDataToParent(back);
        questionnaire.close();
    }

    @Test
    void declarationIdentificationQuestionnaire() {
        // Set 91 has ctrlstrategy 5 and no org. Set 92 is tied to org 100 and has a later
        // modifytime. The list picks 92 for org 100 rows and falls back to 91 for org 200.
        put("bdtaxr_questionnaire_set", 91L, "name", "Shared", "ctrlstrategy", "5", "status", "C", "enable", "1",
                "appname", "2F5FKOFUC2JQ", "modifytime", Values.toDate("2023-01-01"));
        put("bdtaxr_questionnaire_set", 92L, "name", "Org one", "org", 100L, "status", "C", "enable", "1",
                "appname", "2F5FKOFUC2JQ", "modifytime", Values.toDate("2023-05-01"));
        View list = Host.list("rdesd_yfxmxx");
        // Y1 and Y3 belong to different orgs, so sbsb refuses them. The refused call still leaves
        // one bdtaxr_operation_log row.
        list.select(1L, 3L);
        list.invokeOperation("sbsb");
        assertEquals("请勾选同一税务组织的数据。", list.getErrors().get(0));
        assertEquals(1, Store.all("bdtaxr_operation_log").size());

        list.select(1L, 2L);
        list.invokeOperation("sbsb");
        View q = list.lastChild();
        assertEquals("bdtaxr_quesnairepreview", q.getFormId());
        assertEquals("92", q.getFormShowParameter().getCustomParam("questionnaireid"));
        // A score of 100 stores sfkjjkc 1 on both records named in metadataids.
        answer(q, 100, Arrays.asList("1", "2"));
        assertEquals("1", sfkjjkc(1));
        assertEquals("1", sfkjjkc(2));

        // Y1 and Y2 now already carry a flag, so a second batch identification is refused because
        // it is no longer the first declaration.
        list.invokeOperation("sbsb");
        assertEquals("存在数据非首次申报识别，无法批量申报识别。", list.getErrors().get(1));

        list.select(3L);
        list.invokeOperation("sbsb");
        q = list.lastChild();
        assertEquals("91", q.getFormShowParameter().getCustomParam("questionnaireid"));
        // a re-survey opens the questionnaire again
        answer(q, -1, Arrays.asList("3"));
        // The -1 answer leaves a new questionnaire open instead of ending the flow. Answering that
        // one with 60 stores 2 for Y3.
        assertFalse(q == list.lastChild());
        answer(list.lastChild(), 60, Arrays.asList("3"));
        assertEquals("2", sfkjjkc(3));
    }

    @Test
    void hyperlinkOpensTheEarlierAnswer() {
        put("bdtaxr_questionnaire_set", 91L, "name", "Shared", "ctrlstrategy", "5", "status", "C", "enable", "1",
                "appname", "2F5FKOFUC2JQ");
        // Set 92 has only a name. Its name still becomes the caption when Y2's earlier answer is
        // opened.
        put("bdtaxr_questionnaire_set", 92L, "name", "Org one");
        put("bdtaxr_questionanswer", 81L, "setentry_metadataid", "1", "setentry_questionnaireid", "91");
        put("bdtaxr_questionanswer", 82L, "setentry_metadataid", "2", "setentry_questionnaireid", "92");
        View list = Host.list("rdesd_yfxmxx");
        // Rows 0 and 1 are Y1 and Y2, and each link opens the questionnaire recorded in that row's
        // answer (81 for Y1, 82 for Y2). The first opens in EDIT status with the questionnaire id.
        // The second opens in VIEW status, with the set name as its caption.
        list.hyperLinkClick("billlistap", "sfkjjkc", 0);
        list.hyperLinkClick("billlistap", "sfkjjkc", 1);
        List<FormShowParameter> shown = list.getShownForms();
        assertEquals(2, shown.size());
        assertEquals("91", shown.get(0).getCustomParam("questionnaireid"));
        assertEquals(OperationStatus.EDIT, shown.get(0).getStatus());
        assertEquals("Org one", shown.get(1).getCaption());
        assertEquals(OperationStatus.VIEW, shown.get(1).getStatus());

        // redo from the link, with no row ticked: the answer is cleared and the questionnaire reopens for that row
        DynamicObject y1 = Store.find("rdesd_yfxmxx", 1L);
        // Y1 is given a flag first, so that the -1 answer visibly clears it to null.
        y1.set("sfkjjkc", "1");
        Store.save(y1);
        answer(list.getChildren().get(0), -1, Arrays.asList("1"));
        assertNull(sfkjjkc(1));
        View again = list.lastChild();
        // The reopened questionnaire receives Y1's id as metadataids, even though no list row is
        // ticked.
        assertEquals(Arrays.asList("1"), again.getFormShowParameter().getCustomParam("metadataids"));
        answer(again, 80, Arrays.asList("1"));
        assertEquals("2", sfkjjkc(1));
    }

    @Test
    void bulkChangeOfEndAndGatheringEndDates() {
        // Y1 and Y2 get the range 2023-01-01 to 2023-06-30, which gives the dialog a start date to
        // check a new end date against.
        for (long id = 1; id <= 2; id++) {
            DynamicObject y = Store.find("rdesd_yfxmxx", id);
            y.set("start", Values.toDate("2023-01-01"));
            y.set("end", Values.toDate("2023-06-30"));
            y.set("gatherendtime", Values.toDate("2023-06-30"));
            Store.save(y);
        }
        View list = Host.list("rdesd_yfxmxx");
        list.select(1L, 2L);
        list.invokeOperation("updateenddate");
        View dialog = list.lastChild();
        assertEquals("rdesd_fyxm_date_dialog", dialog.getFormId());
        // When opened by updateenddate, the dialog hides the gathering-end field, so only end is
        // edited.
        assertEquals(Boolean.FALSE, dialog.getVisible("gatherendtime"));
        // 2022-12-01 lies before the 2023-01-01 start, so OK is refused and the dialog stays open.
        dialog.setValue("end", Values.toDate("2022-12-01"));
        dialog.click("btnok");
        assertEquals("项目结束时间不能早于项目开始时间。", dialog.getErrors().get(0));
        assertFalse(dialog.isClosed());
        dialog.setValue("end", Values.toDate("2023-05-31"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("修改成功。", list.getSuccesses().get(0));
        assertEquals(Values.toDate("2023-05-31"), Store.find("rdesd_yfxmxx", 1L).getDate("end"));
        assertEquals(Values.toDate("2023-05-31"), Store.find("rdesd_yfxmxx", 2L).getDate("end"));

        list.invokeOperation("updategatherendtime");
        dialog = list.lastChild();
        // 2023-07-30 is not the last day of its month and is refused, while 2023-07-31 is
        // accepted. The end date set earlier stays 2023-05-31, so this operation changes only
        // gatherendtime.
        dialog.setValue("gatherendtime", Values.toDate("2023-07-30"));
        dialog.click("btnok");
        assertEquals("费用归集结束时间只能选择每月最后一日。", dialog.getErrors().get(0));
        dialog.setValue("gatherendtime", Values.toDate("2023-07-31"));
        dialog.click("btnok");
        assertEquals(Values.toDate("2023-07-31"), Store.find("rdesd_yfxmxx", 2L).getDate("gatherendtime"));
        assertEquals(Values.toDate("2023-05-31"), Store.find("rdesd_yfxmxx", 2L).getDate("end"));
    }

    @Test
    void generateDeclarationProjects() {
        // Y1 and Y2 become status C, enabled and flagged sfkjjkc 1. Y3 keeps status C but gets no
        // flag.
        for (long id = 1; id <= 2; id++) {
            DynamicObject y = Store.find("rdesd_yfxmxx", id);
            y.set("status", "C");
            y.set("enable", "1");
            y.set("sfkjjkc", "1");
            y.set("start", Values.toDate("2023-01-01"));
            y.set("end", Values.toDate("2023-06-30"));
            Store.save(y);
        }
        View list = Host.list("rdesd_yfxmxx");
        list.select(3L);
        // Y3 has no flag, so newsbxm fails because it is not a deductible project, and no
        // rdesd_sbxmxx is stored.
        OperationResult refused = list.invokeOperation("newsbxm");
        assertFalse(refused.isSuccess());
        assertEquals("研发项目不为可加计扣除项目。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(Store.all("rdesd_sbxmxx").isEmpty());

        list.select(1L, 2L);
        assertTrue(list.invokeOperation("newsbxm").isSuccess());
        List<DynamicObject> made = Store.all("rdesd_sbxmxx");
        assertEquals(2, made.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject s = made.get(i);
            // Each generated record copies the base project number (P1, P2), gets datasource 4,
            // purpose ,jjkc,gqrd, and org 100, and lists its source yfxmxx in entryentity. The
            // source record links back to it through sbxmxxs.
            assertEquals("P" + (i + 1), s.getString("number"));
            assertEquals("4", s.getString("datasource"));
            assertEquals(",jjkc,gqrd,", s.getString("purpose"));
            assertEquals(100L, s.getDynamicObject("org").getPkValue());
            assertEquals(i + 1L, s.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("yfxmxx").getPkValue());
            DynamicObject y = Store.find("rdesd_yfxmxx", i + 1L);
            assertEquals(s.getPkValue(), y.getDynamicObjectCollection("sbxmxxs").get(0).getDynamicObject("fbasedataid").getPkValue());
        }
        // Running newsbxm again on the same rows fails, because both already belong to a
        // declaration project.
        OperationResult again = list.invokeOperation("newsbxm");
        assertEquals("研发项目已归属申报项目。", again.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
