/*
 * List plugin for R&D project records (rdesd_yfxmxx) that decides whether a project qualifies for
 * the extra deduction by having users answer a questionnaire, and lets users batch-edit project
 * dates. A click on the sfkjjkc column or the sbsb operation opens a questionnaire form through
 * showForm, choosing the questionnaire with queryQuestionId and queryQuestionName. When that form
 * closes with action "yfxmxx_sbsb", closedCallBack turns the returned totalScore into the sfkjjkc
 * value of the answered records. The updateenddate and updategatherendtime operations open a date
 * dialog whose "clese_date_update" callback writes the chosen date to the selected rows. Every
 * step reaches the list through the "billlistap" control.
 */
package kd.taxc.rdesd.formplugin;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 研发项目信息列表
 *
 */
public class DevelopProjectMessListPlugin extends AbstractListPlugin {
    /**
     * Reacts only to the sfkjjkc column. It loads the clicked record and reopens the questionnaire
     * that record was answered with before (history mode).
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String fieldName = args.getFieldName();
        if("sfkjjkc".equals(fieldName)){
            /**
             * 取消系统默认的超链接处理，改为弹出问卷
             */
            args.setCancel(true);
            // The event source is the list control, and its current selected row info is the row
            // whose link was clicked.
            HyperLinkClickEvent hyperEvt = (HyperLinkClickEvent)args.getHyperLinkClickEvent();
            BillList list = (BillList)hyperEvt.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

            DynamicObject rdesdYfxmxx = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "rdesd_yfxmxx");

            OperationStatus status = OperationStatus.VIEW;
            // Only status "A" opens the questionnaire for editing; any other status, or none,
            // leaves it read-only.
            if("A".equals(rdesdYfxmxx.getString("status"))){
                status = OperationStatus.EDIT;
            }

            // Both lookups run their own query against bdtaxr_questionanswer for the same record
            // id.
            String questionId = this.queryQuestionId(rdesdYfxmxx, true);
            String questionName = this.queryQuestionName(rdesdYfxmxx, true);
            // A record never answered gives an empty id, and since the default link handling was
            // cancelled above, the click then does nothing.
            if(StringUtils.isNotEmpty(questionId)){
                this.showForm(questionId, questionName, status, Lists.newArrayList(currentSelectedRowInfo.getPrimaryKeyValue().toString()));
            }
        }
    }

    /**
     * Handles two callbacks: the questionnaire closing ("yfxmxx_sbsb") and the date dialog closing
     * ("clese_date_update").
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        if("yfxmxx_sbsb".equals(closedCallBackEvent.getActionId())){
            // The questionnaire is expected to return totalScore and metadataids, the string ids
            // of the records it was opened for.
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if(returnData != null){
                BillList billlist = (BillList)this.getControl("billlistap");

                Object totalScore = returnData.get("totalScore");
                List<String> metadataids = (List<String>)returnData.get("metadataids");
                // If either value is missing, nothing is saved and the list is not refreshed.
                if(totalScore != null && CollectionUtils.isNotEmpty(metadataids)){
                    // Ids arrive as strings; a value that is not numeric makes Long.parseLong
                    // throw.
                    List<Long> collect = metadataids.stream().map(s->Long.parseLong(s)).collect(Collectors.toList());

                    DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_yfxmxx",
                            "id,sfkjjkc",
                            new QFilter[]{
                                    new QFilter("id", "in", collect)
                            });

                    // totalScore must be an Integer for this cast. The value -1 requests a new
                    // survey: the answer field is cleared and saved before a fresh questionnaire
                    // is looked up (non-history) and opened for the same ids.
                    if((Integer)totalScore == -1){
                        // 如果是重新调查，更新是否可加计扣除为空，弹出调查问卷表
                        Arrays.stream(load).forEach(s->s.set("sfkjjkc", null));
                        SaveServiceHelper.update(load);
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx",
                                "id,org,sfkjjkc",
                                new QFilter[]{
                                        new QFilter("id", "in", collect)
                                });
                        // The questionnaire is chosen from the org of the first answered row only;
                        // afterDoOperation has already required that all those rows share one
                        // tax org, so the first row stands for all of them.
                        String questionId = this.queryQuestionId((DynamicObject)dynamicObjects.get(0), false);
                        String questionName = this.queryQuestionName((DynamicObject)dynamicObjects.get(0), false);
                        if(StringUtils.isNotEmpty(questionId)){
                            this.showForm(questionId, questionName, OperationStatus.EDIT, metadataids);
                        }
                        // Returning here skips the refresh; the reopened form's own close comes
                        // back through this callback.
                        return;
                    }
                    // Score mapping: exactly 100 stores "1"; any other score, e.g. 80, stores "2".
                    String sfkjjkc = "2";
                    if((Integer)totalScore == 100){
                        sfkjjkc = "1";
                    }
                    // Copied into a new variable because the lambda below needs an effectively
                    // final value.
                    String finalSfkjjkc = sfkjjkc;
                    Arrays.stream(load).forEach(s->s.set("sfkjjkc", finalSfkjjkc));
                    SaveServiceHelper.update(load);
                    billlist.refresh();
                }
            }else{
                // With no return data the records are left unchanged and the list is only
                // refreshed.
                BillList billlist = (BillList)this.getControl("billlistap");
                billlist.refresh();
            }
        }
        else  if("clese_date_update".equals(closedCallBackEvent.getActionId())){
            // Null return data means the dialog closed without a result, so nothing is changed.
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            BillList billlist = (BillList)this.getControl("billlistap");
            // Uses the rows selected when the dialog closes, not a list captured when it opened.
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)){
                return;
            }
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,start,end,gatherendtime", new QFilter[]{new QFilter("id", "in", ids)});
            // The dialog's result must carry is_updateenddate: true writes the returned "end"
            // date, false writes "gatherendtime". Only one of the two fields changes per run.
            if ((Boolean) returnData.get("is_updateenddate")){
                Date end = (Date) returnData.get("end");
                Arrays.stream(load).forEach(s->s.set("end", end));
            } else {
                Date gatherendtime = (Date) returnData.get("gatherendtime");
                Arrays.stream(load).forEach(s->s.set("gatherendtime", gatherendtime));
            }
            SaveServiceHelper.update(load);
            billlist.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("修改成功。","DevelopProjectMessListPlugin_4","taxc-rdesd",new Object[0]));
        }
    }

    /**
     * Dispatches on the operation key after the platform has run the operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if("sbsb".equals(e.getOperateKey())){
            BillList billlist = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // An empty selection does nothing.
            if(list.size() > 0){
                // Joined bill numbers, e.g. "P001,P002", fill the failure message of every
                // rejection below.
                String numbers = String.join(",", list.stream().map(p -> p.getNumber()).collect(Collectors.toList()));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx",
                        "id,org,sfkjjkc",
                        new QFilter[]{
                                new QFilter("id", "in", list.getPrimaryKeyValues())
                        });

                // 是否为同一税务组织
                Set<Long> orgs = dynamicObjects.stream().map(s->s.getLong("org")).collect(Collectors.toSet());
                // All selected records must share one org. Rows from orgs 10 and 20 give a set of
                // size 2 and are rejected, and a query that returns no rows gives 0 and is
                // rejected too.
                if(orgs.size() != 1){
                    this.getView().showErrorNotification(ResManager.loadKDString("请勾选同一税务组织的数据。","DevelopProjectMessListPlugin_5","taxc-rdesd",new Object[0]));
                    OperatorDialogUtils.operateDialogByAppid("rdesd", "rdesd_yfxmxx", ResManager.loadKDString("申报识别","DevelopProjectMessListPlugin_6","taxc-rdesd",new Object[0]), String.format(ResManager.loadKDString("编号%1$s，申报识别失败。","DevelopProjectMessListPlugin_7","taxc-rdesd",new Object[0]), numbers));
                    return;
                }

                // Records with an empty sfkjjkc have not been identified yet.
                List<DynamicObject> sfkjjkcObjs = dynamicObjects.stream().filter(s -> StringUtils.isEmpty(s.getString("sfkjjkc"))).collect(Collectors.toList());

                // 检查之前是否有申报识别过
                if (dynamicObjects.size() != sfkjjkcObjs.size()){
                   // Example: 3 selected rows with 1 already identified gives 3 versus 2, so the
                   // batch is refused. A single identified row instead points the user to the
                   // sfkjjkc link.
                   if (dynamicObjects.size() == 1){
                       this.getView().showErrorNotification(ResManager.loadKDString("数据已申报识别，请点击“是否可加计扣除”超链接查看修改。","DevelopProjectMessListPlugin_8","taxc-rdesd",new Object[0]));
                       OperatorDialogUtils.operateDialogByAppid("rdesd", "rdesd_yfxmxx", ResManager.loadKDString("申报识别","DevelopProjectMessListPlugin_6","taxc-rdesd",new Object[0]), String.format(ResManager.loadKDString("编号%1$s，申报识别失败。","DevelopProjectMessListPlugin_7","taxc-rdesd",new Object[0]), numbers));
                   }else {
                       this.getView().showErrorNotification(ResManager.loadKDString("存在数据非首次申报识别，无法批量申报识别。","DevelopProjectMessListPlugin_9","taxc-rdesd",new Object[0]));
                       OperatorDialogUtils.operateDialogByAppid("rdesd", "rdesd_yfxmxx", ResManager.loadKDString("申报识别","DevelopProjectMessListPlugin_6","taxc-rdesd",new Object[0]), String.format(ResManager.loadKDString("编号%1$s，申报识别失败。","DevelopProjectMessListPlugin_7","taxc-rdesd",new Object[0]), numbers));
                   }
                   return;
                }

                // Ids are passed as strings because the questionnaire form returns them as
                // metadataids, and closedCallBack parses them back to Long.
                List<String> collect = list.stream().map(s -> s.getPrimaryKeyValue().toString()).collect(Collectors.toList());
                // 查询是否有问卷配置，没有则提示
                String questionId = this.queryQuestionId((DynamicObject)dynamicObjects.get(0), false);
                String questionName = this.queryQuestionName((DynamicObject)dynamicObjects.get(0), false);
                if(StringUtils.isNotEmpty(questionId)){
                    this.showForm(questionId, questionName, OperationStatus.EDIT, collect);
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("请在研发加计扣除应用-基础设置-调查问卷进行调查问卷设置（问卷需“启用”且“已审核”）。","DevelopProjectMessListPlugin_10","taxc-rdesd",new Object[0]));
                    OperatorDialogUtils.operateDialogByAppid("rdesd", "rdesd_yfxmxx", ResManager.loadKDString("申报识别","DevelopProjectMessListPlugin_6","taxc-rdesd",new Object[0]), String.format(ResManager.loadKDString("编号%1$s，申报识别失败。","DevelopProjectMessListPlugin_7","taxc-rdesd",new Object[0]), numbers));
                }
            }
        } else if("newsbxm".equals(e.getOperateKey())){
            // Reloads the list after newsbxm so that records created by that operation appear.
            this.getView().invokeOperation("refresh");
        } else if ("updateenddate".equals(e.getOperateKey()) || "updategatherendtime".equals(e.getOperateKey())){
            // One modal dialog serves both date operations. The flags and the caption depend on
            // the operation key, and closing the dialog is routed to closedCallBack under
            // "clese_date_update".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("rdesd_fyxm_date_dialog");
            // Exactly one of the two flags is true, matching the operation that opened the dialog.
            showParameter.getCustomParams().put("is_updateenddate",  "updateenddate".equals(e.getOperateKey()));
            showParameter.getCustomParams().put("is_updategatherendtime",  "updategatherendtime".equals(e.getOperateKey()));
            if ("updateenddate".equals(e.getOperateKey())){
                showParameter.setCaption(ResManager.loadKDString("项目结束时间更改","DevelopProjectMessListPlugin_11","taxc-rdesd",new Object[0]));
            }else {
                showParameter.setCaption(ResManager.loadKDString("费用归集结束时间更改","DevelopProjectMessListPlugin_12","taxc-rdesd",new Object[0]));
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "clese_date_update"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 查询问题id
     */
    public String queryQuestionId(DynamicObject yfxmxx, boolean history) {

        // The empty string is returned when no questionnaire is found, and callers test for it
        // with isNotEmpty.
        String questionId = "";
        // History mode reads the questionnaire id stored with this record's earlier answer, keyed
        // by the record id. The other mode picks a configured questionnaire by org.
        if(history){
            // 查询是不是有历史记录，有历史记录，打开历史记录对应问题id
            QFilter metadatanaidFilter = new QFilter("setentry_metadataid", "=", yfxmxx.getString("id"));
            DynamicObject object = QueryServiceHelper.queryOne("bdtaxr_questionanswer", "setentry_questionnaireid", new QFilter[]{metadatanaidFilter});
            if(object != null){
                questionId = object.getString("setentry_questionnaireid");
            }
        }else{
            // 查询已审核、已启用的问卷，取共享或配了本组织的最新一份
            QFilter q1 = new QFilter("ctrlstrategy", "=", "5").or("org", "=", yfxmxx.getLong("org"));
            QFilter q2 = new QFilter("status", "=", "C");
            QFilter q3 = new QFilter("enable", "=", "1");
            QFilter q4 = new QFilter("appname", "=", "2F5FKOFUC2JQ");
            DynamicObjectCollection objects = QueryServiceHelper.query("bdtaxr_questionnaire_set", "id", new QFilter[]{q1, q2, q3, q4}, "modifytime desc", 1);
            if(CollectionUtils.isNotEmpty(objects)){
                questionId = objects.get(0).getString("id");
            }
        }
        return questionId;
    }

    /**
     * 查询问题名称
     */
    public String queryQuestionName(DynamicObject yfxmxx, boolean history) {

        // Mirrors queryQuestionId but returns the questionnaire's name, which becomes the form
        // caption.
        String questionName = "";
        if(history) {
            // 查询是不是有历史记录，有历史记录，打开历史记录对应问题id
            QFilter metadatanaidFilter = new QFilter("setentry_metadataid", "=", yfxmxx.getString("id"));
            DynamicObject object = QueryServiceHelper.queryOne("bdtaxr_questionanswer", "setentry_questionnaireid", new QFilter[]{metadatanaidFilter});
            if(object != null){
                // The stored questionnaire id is a string; it is parsed to Long to look up the
                // name, and a non-numeric value would throw.
                Long questionId = Long.parseLong(object.getString("setentry_questionnaireid"));
                // 根据问题id得到问题名称
                QFilter questionIdFilter = new QFilter("id", "=", questionId);
                DynamicObjectCollection objects = QueryServiceHelper.query("bdtaxr_questionnaire_set", "name", new QFilter[]{questionIdFilter});
                if(CollectionUtils.isNotEmpty(objects)){
                    questionName = objects.get(0).getString("name");
                }
            }
        }else{
            // Uses the same filters and ordering as queryQuestionId, so in the usual case the name
            // belongs to the questionnaire whose id was chosen there.
            QFilter q1 = new QFilter("ctrlstrategy", "=", "5").or("org", "=", yfxmxx.getLong("org"));
            QFilter q2 = new QFilter("status", "=", "C");
            QFilter q3 = new QFilter("enable", "=", "1");
            QFilter q4 = new QFilter("appname", "=", "2F5FKOFUC2JQ");
            DynamicObjectCollection objects = QueryServiceHelper.query("bdtaxr_questionnaire_set", "name", new QFilter[]{q1, q2, q3, q4}, "modifytime desc", 1);
            if(CollectionUtils.isNotEmpty(objects)){
                questionName = objects.get(0).getString("name");
            }
        }
        return questionName;
    }

    /**
     * 弹出问题答卷
     */
    public void showForm(String questionId, String questionName, OperationStatus status, List<String> metadataids){

        // Opens the questionnaire preview form modally at a fixed size.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_quesnairepreview");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setMarginRight("500");
        styleCss.setMarginLeft("500");
        styleCss.setWidth("1150");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        showParameter.setStatus(status);
        showParameter.setCaption(questionName);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("metadataname", "rdesd_yfxmxx");
        customParams.put("questionnaireid", questionId);
        // The whole id list goes to the form, so one set of answers is applied to every listed
        // record when it closes.
        customParams.put("metadataids", metadataids);
        customParams.put("name", questionName);
        showParameter.setCustomParams(customParams);

        BillList billList = (BillList)this.getControl("billlistap");
        // billStatus comes from the list's current row; in the batch path that is the focused row,
        // not each selected one.
        customParams.put("billStatus", billList.getCurrentSelectedRowInfo().getBillStatus());
        // The action id "yfxmxx_sbsb" routes the form's close to the scoring branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this,"yfxmxx_sbsb");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }
}
