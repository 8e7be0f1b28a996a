/*
 * Runs a multi-step declaration form whose steps come from a map that subclasses supply. Each step
 * number maps to a form, bill or list shown in the inner content tab, and the organisation and the
 * tax period start and end on the parent model scope every query. Toolbar operations, step-bar
 * clicks and property changes all end in showInnerTbPage. That method checks the arguments and
 * licence, picks view or edit mode from whether a draft exists, and generates staging data once in
 * edit mode. It then highlights the step bar, sets which buttons are visible and opens the child
 * form. The page cache holds the shared state (focus page, OperationStatus, the generation-flag
 * map and step change flags), and subclasses supply the entity, saving, recalculation, copying and
 * the deduct toggle.
 */
package kd.taxc.rdesd.formplugin.basedeclare;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzExportUtils;
import kd.taxc.rdesd.common.util.FzzGxMxbV2ExportUtils;
import kd.taxc.rdesd.formplugin.AbstractEditOperationMutexLockPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多步骤申报页面插件抽象类
 */
public  abstract class AbstractMultiStepDeclarePlugin extends AbstractEditOperationMutexLockPlugin implements BeforeF7SelectListener {
    /**
     * Value of the draft's billstatus that setBtnVisible compares, ignoring case, before it shows
     * the "edit" button in view mode.
     */
    public static final String SUBMIT = "A";
    public static final String FOCUS_PAGE = "focuspage";
    public static final String TOOL_BAR = "toolbarap";
    /**
     * Unlike its neighbours this field is not final, and registerListener reads it when it
     * registers item-click listeners, so its value at that moment decides which toolbar gets them.
     */
    public static String TOOL_BAR_DECLARE = "toolbarapdeclare";
    /**
     * Set to "true" in the page cache each time showInnerTbPage opens a step form.
     */
    public static final String NEED_REFRESH = "need_refresh";
    public static final String CANCEL_EDIT = "cancelEdit";
    public static final String ID = "id";
    public static final String READ_ONLY = "readonly";
    public static final String CONTENT_TAB = "tabcontent";
    public static final String NEXT_KEY = "next";
    public static final String FORWARD_KEY = "forward";
    public static final String Y = "Y";
    /**
     * Step numbers, as strings, on which a submitted draft shows "edit" in view mode. The match is
     * exact string equality, so "02" or null never match.
     */
    public static final List<String> TWO_FIVE = Arrays.asList("2", "3", "4", "5");

    /**
     * Keys are step numbers as strings and must parse as integers, because click and
     * afterDoOperation run Integer.parseInt on them. The key set names the step-bar controls, the
     * size is the total step count, and each value gives the entity and show type of that step's
     * page.
     */
    public abstract Map<String,DeclarePageType> getDeclarePageMap();

    /**
     * 主实体标识
     * @return 模板所处理的主实体名称
     */
    public abstract String getMainEntityName();

    /**
     * 功能：注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Each step key k becomes a click listener on control "status" + k, so keys "1" to "5"
        // register status1 to status5, which click() turns back into step numbers.
        Map<String, DeclarePageType> declarePageMap = getDeclarePageMap();
        Set<String> pageNumSet = declarePageMap.keySet();
        addClickListeners(pageNumSet.stream().map(m -> "status".concat(m)).distinct().toArray(String[]::new));
        // The organisation F7 gets this plugin as its listener, so beforeF7Select can limit the
        // choice to permitted taxpayer organisations.
        BasedataEdit org = this.getControl("orgid");
        org.addBeforeF7SelectListener(this);
        addItemClickListeners(new String[]{TOOL_BAR, TOOL_BAR_DECLARE});
    }

    /**
     * 功能：新增数据初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The model field is set only when the caller passed the parameter and the model has that
        // property, so forms without the field skip it.
        if (customParams.get("checkisopenbyworkflow") != null && getModel().getProperty("checkisopenbyworkflow") != null) {
            getModel().setValue("checkisopenbyworkflow", true);
        }
        // True only when the parameter is present and holds Boolean true. A history link or a
        // workflow open loads org and period from the link; any other open fills in the defaults.
        boolean checkisopenbyworkflow = customParams.containsKey("checkisopenbyworkflow") && (Boolean) customParams.get("checkisopenbyworkflow");
        if (!"history".equalsIgnoreCase((String) customParams.get("from")) && !checkisopenbyworkflow) {
            initArgWhenAdd();
        } else {
            loadFromHyperLink(customParams);
        }
        // Step 1 opens only when an organisation ended up on the model. If initArgWhenAdd found no
        // tax organisation, the form stays empty after showing its error.
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        if (StringUtils.isNotEmpty(orgId)) {
            showInnerTbPage("1", orgId);
        }
    }

    /**
     * 功能：按操作类型分发处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // 点击按钮的key
        String key = evt.getOperateKey();
        // Every operation below, "close" included, is dropped when checkArg fails, and checkArg
        // has already shown the reason.
        String focusPage = getPageCache().get(FOCUS_PAGE);
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (!checkArg()) {
            return;
        }
        switch (key) {
            case NEXT_KEY:
                // "next" moves to the cached focus page plus one, for example "2" to "3".
                // FOCUS_PAGE must already be cached by showInnerTbPage, because parseInt fails on
                // null.
                String nextNewPage = String.valueOf(Integer.parseInt(focusPage) + 1);
                nextStep(orgId, startDate, endDate, nextNewPage);
                break;
            case FORWARD_KEY:
                // "forward" moves to the focus page minus one, with no lower bound here.
                // setBtnVisible keeps the forward button hidden on step 1.
                String forwardNewPage = String.valueOf(Integer.parseInt(focusPage) - 1);
                forWardStep(orgId, forwardNewPage);
                break;
            case "cancel_edit":
                cancelEdit();
                break;
            case "close":
                this.getView().close();
                break;
            case "save":
                saveDeclare(orgId, startDate, endDate);
                break;
            case "edit":
                edit(orgId, focusPage);
                break;
            case "recalc":
                recalc();
                break;
            // Both the deduct and the no-deduct keys go to the subclass, which tells them apart by
            // the key.
            case "bkjjkc_yes":
            case "bkjjkc_no":
                bkjjkc(key);
                break;
            case "edit_fyxm":
                editFyxm();
                break;
            case "fzzmxbdc":
                fzzmxbdc(true);
                break;
            default:
                break;
        }
    }

    /**
     * "设置研发项目"，弹出研发项目选择框，回调中同步到选中的暂存明细
     */
    private void editFyxm() {
        // orgId becomes 0 when no organisation is chosen, and 0 stops the method like a missing
        // date does.
        long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject) getModel().getValue("orgid")).getLong("id");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (orgId == 0L || startDate == null || endDate == null) {
            return;
        }
        String focusPage = getPageCache().get("focuspage");
        // Project assignment only applies to the step-2 staging list.
        if (!"2".equalsIgnoreCase(focusPage)) {
            return;
        }

        // The step-2 child view is found through the page id kept in the cache under step2_pageId.
        String pageId = getPageCache().get("step2_pageId");
        IFormView stepTwoView = this.getView().getView(pageId);
        String operationStatus = getPageCache().get("OperationStatus");
        // equalsIgnoreCase matches OperationStatus.EDIT.name(), so the dialog opens only in edit
        // mode.
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        if (!isTp) {
            return;
        }

        // 校验选中行
        String billliStapName = FzzEditUtils.getBillliStap(true, stepTwoView.getPageCache());
        BillList billlist = (BillList) stepTwoView.getControl(billliStapName);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("没有选中行。", "AbstractMultiStepDeclarePlugin_11", "taxc-rdesd"));
            return;
        }

        FormShowParameter param = new FormShowParameter();
        // The callback id "edit_fyxm" routes the dialog's result to closedCallBack, which writes
        // it to the rows selected there.
        CloseCallBack closeCallBack = new CloseCallBack(this, "edit_fyxm");
        param.setCloseCallBack(closeCallBack);
        param.setFormId("rdesd_fyxm_dialog");
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        customParams.put("orgid", String.valueOf(orgId));
        param.setCustomParams(customParams);
        param.setCaption(ResManager.loadKDString("设置研发项目", "AbstractMultiStepDeclarePlugin_12", "taxc-rdesd"));
        param.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(param);

    }

    /**
     * 设置研发项目中，弹出“研发项目”后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackId = event.getActionId();

        // 编辑研发项目，将编辑情况保存到暂存数据的研发项目中
        if ("edit_fyxm".equalsIgnoreCase(callBackId)) {
            // The dialog returns a map keyed "yfxmxx". A missing map or key changes nothing, while
            // the key with a null value clears the project on every selected row.
            Map<String, DynamicObject> valueMap = (Map<String, DynamicObject>) event.getReturnData();
            if (valueMap == null || !valueMap.containsKey("yfxmxx")) {
                return;
            }
            // Primary keys of declaration items whose purpose contains "gqrd". Only these may
            // become the row's sbxm below.
            QFilter qFilter = new QFilter("purpose", "like", "%gqrd%");
            List<Long> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
            // 如果弹框内容为空，则为全清空
            DynamicObject newValue = valueMap.get("yfxmxx");
            String pageId = getPageCache().get("step2_pageId");
            IFormView stepTwoView = this.getView().getView(pageId);
            String billliStapName = FzzEditUtils.getBillliStap(true, stepTwoView.getPageCache());
            BillList billlist = (BillList) stepTwoView.getControl(billliStapName);
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            // Selected rows are read again at callback time, so the rows selected when the dialog
            // closes are the ones updated.
            Set<Object> selectRowIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", selectRowIds);
            DynamicObject[] wftTps = BusinessDataServiceHelper.load(
                    "rdesd_fzzmx_gx_wft_tp",
                    "id,baseproject,yfxmxx,bkjjkc,sbxm,withinallocate,allocatestatus",
                    filter.toArray());

            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(1);
            DynamicObject sbxm = null, yfxm;
            // A null choice clears baseproject, yfxmxx and sbxm together.
            if (newValue == null) {
                yfxm = null;
            } else {
                long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject) getModel().getValue("orgid")).getLong("id");
                Date startDate = (Date) getModel().getValue("skssqq");
                Date endDate = (Date) getModel().getValue("skssqz");
                // The R&D project record is looked up by organisation, period and the chosen base
                // project id, so the stored yfxmxx belongs to the current period.
                yfxm = FzzEditUtils.queryYfxmByBaseProjectId(String.valueOf(orgId), DateUtils.format(startDate), DateUtils.format(endDate), Long.parseLong(newValue.getString("id")));
                MulBasedataDynamicObjectCollection sbxmxxs = yfxm != null ? (MulBasedataDynamicObjectCollection) yfxm.get("sbxmxxs") : null;
                if (sbxmxxs != null) {
                    // sbxm is filled only when exactly one of the project's declaration items is
                    // in the "gqrd" set. With zero or several matches it stays null, for example
                    // two matches give no sbxm.
                    List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(collect) && collect.size() == 1) {
                        sbxm = collect.get(0).getDynamicObject("fbasedataid");
                    }
                }
            }
            for (DynamicObject wftTp : wftTps) {
                // The allocation status is worked out from the row's withinallocate, the new
                // project and its bkjjkc flag before baseproject is overwritten.
                String allocateStatus = FzzEditUtils.getAllocateStatus(wftTp.getString("withinallocate"), newValue, wftTp.getBoolean("bkjjkc"));
                wftTp.set("allocatestatus", allocateStatus);
                wftTp.set("baseproject", newValue);
                wftTp.set("yfxmxx", yfxm);
                wftTp.set("sbxm", sbxm);
                modifyDynamicObjects.add(wftTp);
            }
            // All selected rows are written in one update call, with only the fields loaded above.
            SaveServiceHelper.update(modifyDynamicObjects.toArray(new DynamicObject[0]));

            // Marks step 2 as changed; removeOldCache and confirmCancelEdit clear this flag.
            getPageCache().put("updatemap_step2_change", "Y");
            billlist.refresh();
            // The child list is refreshed and its refresh operation invoked, and sendFormAction
            // pushes the child view's pending actions to the client because the work ran from the
            // parent.
            stepTwoView.invokeOperation("refresh");
            getView().sendFormAction(stepTwoView);
            getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "AbstractMultiStepDeclarePlugin_13", "taxc-rdesd"));
            // Passes the action caption and a message carrying the current draft number to
            // OperatorDialogUtils.operateDialog.
            OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create_gx",
                    ResManager.loadKDString("设置研发项目", "AbstractMultiStepDeclarePlugin_12", "taxc-rdesd"),
                    String.format(ResManager.loadKDString("编号%1$s,设置研发项目成功。", "AbstractMultiStepDeclarePlugin_35", "taxc-rdesd"),
                            getModel().getDataEntity().getString("draftnumber")));
        }
    }

    /**
     * “明细表导出”，导出选中申报项目的明细表
     */
    private void fzzmxbdc(Boolean showWarn) {
        long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject) getModel().getValue("orgid")).getLong("id");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (orgId == 0L || startDate == null || endDate == null) {
            return;
        }

        // 获取选中行
        String selected = getPageCache().get("mxb_selected");
        // "mxb_selected" is read as "id#…", and only the part before the first "#" is used. For
        // example "123#x" exports declaration item 123.
        if (StringUtils.isEmpty(selected)) {
            getView().showTipNotification(ResManager.loadKDString("没有选中行。", "AbstractMultiStepDeclarePlugin_11", "taxc-rdesd"));
            return;
        }

        String[] split = selected.split("#");
        Long sbxmId = Long.parseLong(split[0]);

        QFilter sbxmFilter = new QFilter("id", "=", sbxmId);
        DynamicObject rdesdSbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,name,number", sbxmFilter.toArray());

        List<String> names = Collections.singletonList(rdesdSbxmxx.getString("name"));

        // 校验Sheet名称（申报项目名称）
        Map<String, String> errorSheetNameMap = FzzExportUtils.checkSheetName(names);

        // 需要二次确认
        if (MapUtils.isNotEmpty(errorSheetNameMap) && showWarn) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("fzzmxbdc", this);
            String mainDesc = ResManager.loadKDString("为工作表输入的申报项目名称无效，将对名称限制在31个字符以内，并去除以下任一字符: : \\  / ? * [ ] ' \" < > |", "AbstractMultiStepDeclarePlugin_14", "taxc-rdesd");
            getView().showConfirm(mainDesc, MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks);
        } else {
            // 执行导出
            String operationStatus = getPageCache().get("OperationStatus");
            // The cached OperationStatus goes to the export along with org, item and period. A
            // result without "url" becomes an empty string.
            Map<String,String> map = FzzGxMxbV2ExportUtils.downloadExcelFile(orgId, sbxmId, startDate, endDate, operationStatus );
            String downloadExcelFile = downControlByurls(map.getOrDefault("url",""));
            getView().download(downloadExcelFile);
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "AbstractMultiStepDeclarePlugin_15", "taxc-rdesd"));
        }

    }


    /**
     * 为导出的文件登记临时文件权限缓存
     */
    private String downControlByurls(String url) {
        // An empty url is returned as is and no permission entry is registered.
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String entityNum = this.getView().getEntityId();
        // Registers the generated file url under app "rdesd" and this form's entity id, so the
        // download below passes the temporary-file permission check.
        PermissionUtils.putTempFilePermissionCache(url, "rdesd", entityNum, "47150e89000000ac");
        return url;
    }

    /**
     * 费用扣除与不扣除切换
     * @param key 操作标识
     */
    public abstract void bkjjkc(String key);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes that reach the model before a form config app id exists, or without a change
        // set, are ignored.
        String appId = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appId == null || changeData == null) {
            return;
        }
        if (changeData.length == 0) {
            return;
        }

        String name = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        // 禁止清空字段值
        if (newValue == null && null != changeData[0].getOldValue()) {
            getModel().setValue(name, changeData[0].getOldValue());
            return;
        }
        // The boxed orgId is 0 when no organisation is set; setDraftNo treats 0 as "do nothing".
        Long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if ("orgid".equals(name)) {
            // 组织变更后缓存组织，用于暂存查询
            getPageCache().put("orgid", String.valueOf(orgId));
        }
        // Any property change with valid arguments, not just org or period, refreshes the draft
        // number, drops the old state and reopens step 1. Removing OperationStatus first lets
        // showInnerTbPage choose view or edit again from the draft of the new org and period.
        if (checkArg()) {
            setDraftNo(startDate, endDate, orgId);
            removeOldCache();
            showInnerTbPage("1", String.valueOf(orgId));
        }

    }

    /**
     * 缓存清理
     */
    private void removeOldCache() {
        // The whole is_gen_tp map is dropped, so staging data is generated again for every org and
        // period the next time edit mode shows a page.
        getPageCache().remove("OperationStatus");
        getPageCache().remove("sbbid");
        getPageCache().remove("is_gen_tp");
        getPageCache().remove("updatemap_step2_change");
        getPageCache().remove("updatemap_step3_change");
        getPageCache().remove("updatemap_step4_change");
    }

    /**
     * 功能：步骤条点击跳转
     */
    @Override
    public void click(EventObject evt) {
        // 点击控件的key
        Control clickControl = (Control) evt.getSource();
        String key = clickControl.getKey();
        Object orgObj = getModel().getValue("orgid");
        Object startDateObj = getModel().getValue("skssqq");
        Object endDateObj = getModel().getValue("skssqz");
        if (orgObj == null || startDateObj == null || endDateObj == null) {
            return;
        }
        String orgId = ((DynamicObject) getModel().getValue("orgid")).getString(ID);

        // 步骤条转跳
        if (key.startsWith("status")) {
            // Control "status3" gives target page "3", which is then compared with the cached
            // focus page as strings.
            String targetPage = key.replace("status", "");
            String focusPage = getPageCache().get(FOCUS_PAGE);
            if (targetPage.equals(focusPage)) {
                return;
            }
            // In edit mode a jump forward may move only one step, for example 2 to 3 but not 2 to
            // 4. nextStep runs its checks only when the target is "3", so this stops a jump from
            // step 2 to 4 from going around them.
            if (OperationStatus.EDIT.name().equalsIgnoreCase(getPageCache().get("OperationStatus"))) {
                if (Integer.parseInt(targetPage) > Integer.parseInt(focusPage) + 1) {
                    return;
                }
            }
            // 向后
            if (Integer.parseInt(targetPage) > Integer.parseInt(focusPage)) {
                Date startDate = (Date) getModel().getValue("skssqq");
                Date endDate = (Date) getModel().getValue("skssqz");
                nextStep(orgId, startDate, endDate, targetPage);
            } else {
                forWardStep(orgId, targetPage);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (CANCEL_EDIT.equalsIgnoreCase(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                confirmCancelEdit();
            }
        } else if ("recalc".equalsIgnoreCase(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                confirmRecalc();
            }
        } else if ("fzzmxbdc".equalsIgnoreCase(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                fzzmxbdc(false);
            }
        } else if (NEXT_KEY.equals(callBackId)) {
            String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
            showInnerTbPage("3", orgId);
        }
    }

    /**
     * 功能：基础资料查询之前
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(name, "orgid")) {
            List<Long> allTaxOrgList = this.getAllTaxOrgIds();
            QFilter filter;
            // With no permitted tax organisation the filter is "id is null", which leaves the F7
            // list empty.
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(allTaxOrgList)) {
                filter = new QFilter(ID,"is null",null);
            } else {
                filter = new QFilter(ID, "in", allTaxOrgList);
            }
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * 功能：新增状态初始化，设置默认所属期、组织和单据编号
     */
    public void initArgWhenAdd() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Date now = new Date();
        // 所属期起
        Date startDate = customParams.get("skssqq") == null ? DateUtils.getFirstDateOfYear(DateUtils.addYear(now, -1)) : DateUtils.stringToDate2(customParams.get("skssqq").toString(), "yyyyMMdd");
        getModel().setValue("skssqq", startDate);
        // 所属期止
        Date endDate = customParams.get("skssqz") == null ? DateUtils.getLastDateOfYear(DateUtils.addYear(now, -1)) : DateUtils.stringToDate2(customParams.get("skssqz").toString(), "yyyyMMdd");
        getModel().setValue("skssqz", endDate);
        // 默认登陆组织
        String defaultOrg = getDefaultOrg();
        // With no usable organisation the dates stay set but orgid and the draft number are left
        // empty.
        if (null == defaultOrg) {
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往配置或联系管理员。", "AbstractMultiStepDeclarePlugin_16", "taxc-rdesd"));
            return;
        }
        Long orgId = Long.parseLong(defaultOrg);
        getModel().setValue("orgid", orgId);
        // The organisation id is cached as a string under "orgid", as propertyChanged and
        // loadFromHyperLink also do.
        getPageCache().put("orgid", String.valueOf(orgId));
        // 设置单据号
        setDraftNo(startDate, endDate, orgId);
    }

    /**
     * 获取默认组织
     */
    private String getDefaultOrg() {
        // 默认登陆组织
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        //获取所有纳税主体
        List<Long> allTaxOrgs = getAllTaxOrgIds();
        //登录组织是纳税主体时直接使用，否则取有权限组织中第一个纳税主体
        if (!org.apache.commons.collections4.CollectionUtils.isEmpty(allTaxOrgs) && allTaxOrgs.contains(Long.parseLong(currOrgId))) {
            return currOrgId;
        } else {
            //有权限的组织
            String appId = getView().getFormShowParameter().getAppId();
            // Walks the permitted organisation nodes in the order the helper returns them and
            // takes the first that is a taxpayer. With no taxpayer list, or no match, it returns
            // null.
            List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
            for (TreeNode node : nodeList) {
                if (allTaxOrgs.contains(Long.parseLong(node.getId()))) {
                    currOrgId = node.getId();
                    //取第一个
                    return currOrgId;
                }
            }
        }
        return null;
    }


    /**
     * 获取当前有权限的纳税主体税务组织id。
     *
     * @return 税务组织id列表
     */
    private List<Long> getAllTaxOrgIds(){
        return RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
    }

    /**
     * An existing draft's number for the org and period is used first. Otherwise a code-rule
     * number is generated from a new empty main-entity object, using the organisation on the model
     * rather than the parameter. A null or zero orgId leaves draftnumber untouched.
     */
    public void setDraftNo(Date startDate, Date endDate, Long orgId) {
        String readNumber = "";
        if (orgId == null || orgId == 0) {
            return;
        }
        //如果存在暂存单，则获取暂存单的单据编号，否则走编码规则生成单据编号
        if (startDate != null && endDate != null) {
            String raftNo = queryRraftNo(orgId, startDate, endDate);
            if (StringUtils.isNotEmpty(raftNo)) {
                readNumber = raftNo;
            }
        }
        String mainEntityName = getMainEntityName();

        // With no draft and no organisation on the model, draftnumber is set to the empty string.
        if (StringUtils.isEmpty(readNumber) && getModel().getValue("orgid") != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(mainEntityName);
            readNumber = CodeRuleServiceHelper.getNumber(mainEntityName, dynamicObject, ((DynamicObject) getModel().getValue("orgid")).getString(ID));
        }
        getModel().getDataEntity().set("draftnumber", readNumber);
        getView().updateView("draftnumber");
    }

    /**
     * 根据组织和期间获取暂存单据编号
     */
    public String queryRraftNo(Long orgId, Date startDate, Date endDate) {
        DynamicObject raft = queryRraft(orgId, startDate, endDate);
        return raft == null ? null : raft.getString("billno");
    }

    /**
     * 根据组织和期间获取暂存
     */
    public DynamicObject queryRraft(Long orgId, Date startDate, Date endDate) {
        // The draft is looked up with the filter from getDefaultQfilter, so subclasses that
        // override it change what counts as the draft everywhere: numbering, view or edit mode,
        // cancel and generation.
        QFilter qFilter = getDefaultQfilter(orgId, startDate, endDate);
        // 获取编号
        return QueryServiceHelper.queryOne(getMainEntityName(), "id,billno,billstatus", new QFilter[]{qFilter});
    }

    /**
     * 根据组织，期间构造过滤器,需要额外过滤条件则重写
     */
    public QFilter getDefaultQfilter(Long orgId, Date startDate, Date endDate) {
        // The template-type condition is always part of the filter, so whatever getTemplateType
        // returns takes part in every draft lookup.
        String templateType = getTemplateType();
        QFilter filter = new QFilter("templatetype", "=", templateType);
        return new QFilter("org", "=", orgId)
                .and("skssqq", "=", startDate)
                .and("skssqz", "=", endDate)
                .and(filter);
    }

    /**
     * 模板类型，子类按需重写
     */
    public String getTemplateType() {
        return "";
    }

    private void recalc() {
        // The user is asked only when unsaved changes exist; the right-hand button answers Yes,
        // which confirmCallBack sends to confirmRecalc.
        if (hasUpdateDataNotSave()) {
            String mainDesc = ResManager.loadKDString("重新计算将导致原有申报数据被清空且重新计算，是否需要执行此操作?", "AbstractMultiStepDeclarePlugin_17", "taxc-rdesd");
            String leftDesc = ResManager.loadKDString("取消", "AbstractMultiStepDeclarePlugin_18", "taxc-rdesd");
            String rightDesc = ResManager.loadKDString("确认", "AbstractMultiStepDeclarePlugin_19", "taxc-rdesd");
            showConfirm("recalc", mainDesc, leftDesc, rightDesc);
        } else {
            confirmRecalc();
        }
    }

    private void confirmRecalc() {
        String orgId = ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");

        String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        // Dates go to the subclass as yyyy-MM-dd strings. Only a true result switches the form to
        // edit and reloads step 1; the message below is sent either way.
        boolean recalStepsData = recalStepsData(orgId, skssqq, skssqz, this.getView(), getPageCache());
        if (recalStepsData) {
            getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
            // The cache is saved before step 1 is shown with the new OperationStatus.
            getPageCache().saveChanges();
            showInnerTbPage("1", orgId);
        }
        OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create_gx",
                ResManager.loadKDString("重新计算", "AbstractMultiStepDeclarePlugin_32", "taxc-rdesd"),
                String.format(ResManager.loadKDString("编号%1$s,重新计算成功。", "AbstractMultiStepDeclarePlugin_33", "taxc-rdesd"),
                        getModel().getDataEntity().getString("draftnumber")));
    }

    /**
     * 判断当前是否存在未保存的数据
     */
    public abstract boolean hasUpdateDataNotSave();

    /**
     * 保存草稿
     */
    public abstract void saveDeclare(String orgId, Date startDate, Date endDate);

    private void edit(String orgId, String focusPage) {
        // "edit" is only visible on a submitted draft, so clearing the generation flag makes
        // genTpDataWhenEdit copy that draft into staging again when the current page reloads.
        getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        // 清除暂存生成标记，页签重新加载时重新生成数据
        getPageCache().remove("is_gen_tp");
        // 重新加载当前页签
        showInnerTbPage(focusPage, orgId);
        OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create_gx",
                ResManager.loadKDString("编辑", "AbstractMultiStepDeclarePlugin_30", "taxc-rdesd"),
                String.format(ResManager.loadKDString("编号%1$s,正在编辑中。", "AbstractMultiStepDeclarePlugin_31", "taxc-rdesd"),
                        getModel().getDataEntity().getString("draftnumber")));
    }

    /**
     * 取消编辑
     */
    private void cancelEdit() {
        // Unsaved changes trigger a confirm whose right button, "exit editing", answers Yes and
        // reaches confirmCancelEdit.
        if (hasUpdateDataNotSave()) {
            String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？若不保存，将丢失这些更改。", "AbstractMultiStepDeclarePlugin_20", "taxc-rdesd");
            String leftDesc = ResManager.loadKDString("返回编辑", "AbstractMultiStepDeclarePlugin_21", "taxc-rdesd");
            String rightDesc = ResManager.loadKDString("退出编辑", "AbstractMultiStepDeclarePlugin_22", "taxc-rdesd");
            showConfirm(CANCEL_EDIT, mainDesc, leftDesc, rightDesc);
        } else {
            confirmCancelEdit();
        }
    }

    private void confirmCancelEdit() {
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        String focusPage = getPageCache().get(FOCUS_PAGE);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // 判断是否能取消编辑
        DynamicObject raft = queryRraft(Long.parseLong(orgId), startDate, endDate);
        // 草稿没有保存信息时，直接关闭窗口
        if (raft == null) {
            this.getView().close();
            return;
        }
        // vmodel更新标识
        getPageCache().remove("updatemap_step2_change");
        getPageCache().remove("updatemap_step3_change");
        getPageCache().remove("updatemap_step4_change");
        // 取消编辑
        getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
        showInnerTbPage(focusPage, orgId);
    }

    private void showConfirm(String listenerKey, String mainDesc, String leftDesc, String rightDesc) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(listenerKey, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        // Left caption maps to No and right caption to Yes, so callers put the confirming action
        // on the right.
        btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 功能：返回上一步
     */
    private void forWardStep(String orgId, String targetPage) {
        showInnerTbPage(targetPage, orgId);
    }

    /**
     * 功能：前往下一步
     */
    private void nextStep(String orgId, Date startDate, Date endDate, String targetPage) {
        // The period is read from the model again for the draft lookup; the passed dates are used
        // for the checks below.
        DynamicObject raft = queryRraft(Long.parseLong(orgId),
                (Date) getModel().getValue("skssqq"),
                (Date) getModel().getValue("skssqz"));
        String operationStatus = getPageCache().get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        // Without a draft, moving forward needs at least one valid "gqrd" R&D detail for the org
        // and period, in any mode.
        if (raft == null) {
            // 无暂存单时，校验是否存在有效的研发项目
            List<DynamicObject> yfMxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(Long.parseLong(orgId)), startDate, endDate, "gqrd");
            if (yfMxList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("研发项目信息为空，无需编制辅助账。", "AbstractMultiStepDeclarePlugin_23", "taxc-rdesd"));
                return;
            }
        }
        // 编辑状态下从第2步进入第3步之前，需要进行校验
        if (isTp) {
            // Entering step 3 in edit mode runs three checks in order: duplicate staging rows,
            // rows that still need allocation, and amounts at the limit. Any one of them stops the
            // move.
            if ("3".equals(targetPage)) {
                QFilter repeatMainFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                        .and("skssqq", "=", startDate)
                        .and("skssqz", "=", endDate)
                        .and("gjrepeatstatus", "=", "1");
                boolean existsRepeat = QueryServiceHelper.exists("rdesd_fzzmx_gx_wft_tp", repeatMainFilter.toArray());
                if (existsRepeat) {
                    String mainDesc = ResManager.loadKDString("存在数据重复，无法进入下一步，请调整费用归集规则。", "AbstractMultiStepDeclarePlugin_24", "taxc-rdesd");
                    getView().showConfirm(mainDesc, MessageBoxOptions.OK, ConfirmTypes.Save, null);
                    return;
                }
                // 判断第2步，存在需要进行分摊的分录
                if (!queryNeedFtFzzmxWft(Long.parseLong(orgId), startDate, endDate)) {
                    String mainDesc = ResManager.loadKDString("第二步未存在需要进行分摊的数据，故第三步、第四步暂无数据。", "AbstractMultiStepDeclarePlugin_25", "taxc-rdesd");
                    // Unlike the other two checks this notice has a callback id, so pressing OK
                    // still opens step 3 through confirmCallBack.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("next", this);
                    getView().showConfirm(mainDesc, MessageBoxOptions.OK, ConfirmTypes.Save, confirmCallBacks);
                    return;
                }
                // The amount limit is checked on the staging rows of this organisation and period,
                // like the two checks above.
                QFilter moreFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                        .and("skssqq", "=", startDate)
                        .and("skssqz", "=", endDate)
                        .and(new QFilter("debitlocalcurrency", ">=", new BigDecimal("9999999999999.99"))
                        .or(new QFilter("creditlocalcurrency", ">=", new BigDecimal("9999999999999.99"))));
                boolean existsmore = QueryServiceHelper.exists("rdesd_fzzmx_gx_wft_tp", moreFilter.toArray());
                if (existsmore) {
                    String mainDesc = ResManager.loadKDString("存在“借方金额”或“贷方金额”数值过大的数据，无法进入下一步，请调整费用归集规则。", "AbstractMultiStepDeclarePlugin_29", "taxc-rdesd");
                    getView().showConfirm(mainDesc, MessageBoxOptions.OK, ConfirmTypes.Save, null);
                    return;
                }
            }
        }
        showInnerTbPage(targetPage, orgId);
    }

    /**
     * 是否存在需要分摊的分录
     */
    private boolean queryNeedFtFzzmxWft(Long orgId, Date startDate, Date endDate) {
        QFilter mainFilter = new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // A row needs allocation when withinallocate is "1" and baseproject is 0, meaning no
        // project is set. The method is true if at least one such row exists.
        QFilter withinallocateQ = new QFilter("withinallocate", "=", "1");
        QFilter baseprojectQ = new QFilter("baseproject", "=", 0L);
        return QueryServiceHelper.exists("rdesd_fzzmx_gx_wft_tp", new QFilter[]{mainFilter, withinallocateQ, baseprojectQ});
    }

    /**
     * 跳转到特定页面时候查询参数
     */
    private void loadFromHyperLink(Map<String, Object> fromCustomParam) {
        // Link parameters are cast to String, and dates must be yyyy-MM-dd. If any of org, start
        // or end is missing, nothing is loaded and the fields stay empty.
        String orgId = (String) fromCustomParam.get("orgid");
        String skssqq = (String) fromCustomParam.get("skssqq");
        String skssqz = (String) fromCustomParam.get("skssqz");
        String draftnumber = (String) fromCustomParam.get("billno");
        if (StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz) || StringUtils.isEmpty(orgId)) {
            return;
        }
        // 所属组织
        getModel().setValue("orgid", Long.parseLong(orgId));
        // 开始时间
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        // 结束时间
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        getModel().setValue("skssqq", startDate);
        getModel().setValue("skssqz", endDate);
        getPageCache().put("orgid", orgId);
        // The draft number from the link is shown and cached under both "draftnumber" and
        // "billno"; it may be null when the link has no billno.
        getModel().getDataEntity().set("draftnumber", draftnumber);
        getView().updateView("draftnumber");
        getPageCache().put("draftnumber", draftnumber);
        // 缓存单据编号
        getPageCache().put("billno", draftnumber);
    }

    /**
     * 检查参数设置
     */
    public boolean checkArg() {
        // Checks run in the order org, start, end, and only the first missing value is reported.
        if (getModel().getValue("orgid") == null) {
            getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "AbstractMultiStepDeclarePlugin_26", "taxc-rdesd"));
            return false;
        }
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (startDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起不存在。", "AbstractMultiStepDeclarePlugin_27", "taxc-rdesd"));
            return false;
        }
        if (endDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期止不存在。", "AbstractMultiStepDeclarePlugin_28", "taxc-rdesd"));
            return false;
        }
        return true;
    }

    /**
     * 加载页面信息
     */
    public void showInnerTbPage(String focuspage, String orgId) {
        if (!checkArg()) {
            return;
        }
        // The focus page is cached before the licence check, so it changes even when the page
        // fails to open.
        getPageCache().put(FOCUS_PAGE, focuspage);
        // 组织license校验
        try {
            if (!ObjectUtils.isEmpty(orgId)) {
                RdesdLicenseCheckBusinessImpl.orgLicenseCheck(Long.parseLong(orgId), "rdesd");
            }
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            setBtnVisible(getView(), "", OperationStatus.VIEW,"");
            return;
        }
        DynamicObject raft = queryRraft(Long.parseLong(orgId), (Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
        String draftNo = raft == null ? null : raft.getString("billno");
        String billStatus = raft == null ? null : raft.getString("billstatus");
        // Without a draft the mode is always EDIT. With a draft the cached mode is kept, or VIEW
        // when none is cached, so a new period opens for editing and an existing draft opens
        // read-only until "edit" is used.
        if (StringUtils.isEmpty(draftNo)) {
            getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        } else {
            String operationStatus = getPageCache().get("OperationStatus");
            if (StringUtils.isEmpty(operationStatus)) {
                getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
            }
        }
        String status = getPageCache().get("OperationStatus");

        if (OperationStatus.EDIT.name().equalsIgnoreCase(status)) {
            // 编辑状态下生成暂存数据
            String skssqq = DateUtils.format((Date) getModel().getValue("skssqq"), "yyyy-MM-dd");
            String skssqz = DateUtils.format((Date) getModel().getValue("skssqz"), "yyyy-MM-dd");
            // Called on every page show in edit mode; genTpDataWhenEdit itself skips work already
            // done for this org and period.
            genTpDataWhenEdit(orgId, skssqq, skssqz, getView(), getPageCache());
        }
        OperationStatus operationStatus = OperationStatus.valueOf(status);
        FormShowParameter param = createShowParameter(focuspage, operationStatus);
        // An unknown show type gives null, and the method returns before the step bar or buttons
        // are updated.
        if (param == null) {
            return;
        }
        Map<String, Object> customParams = createCustomParams(focuspage, orgId);
        boolean readonly = false;
        customParams.put("readonly", readonly);
        customParams.put("OperationStatus", status);
        getPageCache().put(NEED_REFRESH, "true");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The focus page is passed as both the focus and the status argument of the step-bar
        // reset.
        lightenForStatus(getDeclarePageMap(), focuspage, focuspage, getView());
        setBtnVisible(getView(), focuspage, operationStatus, billStatus);
        getView().showForm(param);
    }

    /**
     * Every top and bottom button in FzzConst is hidden first, then the set for the mode and step
     * is shown. For example EDIT on step 2 shows recalc, cancel_edit, the bkjjkc buttons,
     * edit_fyxm, forward and next. A modes other than VIEW or EDIT gets only the export and step
     * buttons.
     */
    public static void setBtnVisible(IFormView view, String focuspage, OperationStatus operationStatus,String billStatus) {
        // 按钮重置为不可见
        FzzConst.ALL_TOP_BAR_BTNS.forEach(m -> {
            view.setVisible(false, new String[]{m});
        });
        FzzConst.ALL_BOTTOM_BAR_BTNS.forEach(m -> {
            view.setVisible(false, new String[]{m});
        });

        // 查看 || 编辑
        if (OperationStatus.VIEW.equals(operationStatus)) {
            // 查看
            // "关闭"按钮可见
            view.setVisible(true, new String[]{"close"});
            // 已提交且在第2、3、4、5步时"编辑"按钮可见
            if (TWO_FIVE.contains(focuspage) && SUBMIT.equalsIgnoreCase(billStatus)) {
                view.setVisible(true, new String[]{"edit"});
            }
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            // 编辑
            // "重新计算""退出编辑"按钮可见
            view.setVisible(true, new String[]{"recalc", "cancel_edit"});
            // 如果第5步，保存按钮可见
            if ("5".equals(focuspage)) {
                view.setVisible(true, new String[]{"save"});
            }
            if ("2".equals(focuspage)) {
                view.setVisible(true, new String[]{"bkjjkc", "bkjjkc_yes", "bkjjkc_no", "edit_fyxm"});
            }
        }
        // Export is visible on step 5 in any mode.
        if ("5".equals(focuspage)) {
            view.setVisible(true, new String[]{"fzzmxbdc"});
        }

        // 第一步不展示返回按钮
        switch (focuspage) {
            case "1":
                view.setVisible(true, new String[]{"next"});
                break;
            case "2":
            case "3":
            case "4":
                view.setVisible(true, new String[]{"forward", "next"});
                break;
            case "5":
                view.setVisible(true, new String[]{"forward"});
                break;
            default:
                break;
        }
    }

    /**
     * 步骤条高亮
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap, String focuspage, String status, IFormView getView) {
        // The number of steps reset on the bar is the size of the step map.
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView);
    }

    /**
     * Each child page gets org, period (in DateUtils' default format), this form's page id as
     * rootPageId and the focus page.
     */
    public Map<String, Object> createCustomParams(String focuspage, String orgId) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("orgid", orgId);
        customParams.put("skssqq", DateUtils.format((Date) getModel().getValue("skssqq")));
        customParams.put("skssqz", DateUtils.format((Date) getModel().getValue("skssqz")));
        customParams.put("rootPageId", getView().getPageId());
        // The total number of steps comes from this form's own step map.
        customParams.put("totalsteps", getDeclarePageMap().size());
        customParams.put(FOCUS_PAGE, focuspage);
        return customParams;
    }

    /**
     * 根据页面类型创建页面参数
     */
    private FormShowParameter createShowParameter(String focusPage, OperationStatus operationStatus) {
        // The focus page must be a key in this form's step map. An unknown step number gives a null
        // page type here, and getEntity then fails.
        DeclarePageType declarePageType = getDeclarePageMap().get(focusPage);
        String entity = declarePageType.getEntity();
        String showType = declarePageType.getShowType();
        // Form and Bill pages open in the current mode; a BillList opens as "bos_list" over the
        // step entity without a status. Any other show type returns null.
        switch (showType) {
            case "Form":
                FormShowParameter param = new FormShowParameter();
                param.setFormId(entity);
                param.setStatus(operationStatus);
                return param;
            case "Bill":
                BillShowParameter billParam = new BillShowParameter();
                billParam.setFormId(entity);
                billParam.setStatus(operationStatus);
                return billParam;
            case "BillList":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(entity);
                listShowParameter.setFormId("bos_list");
                return listShowParameter;
            default:
                break;
        }

        return null;
    }

    /**
     * <h2>编辑时生成暂存数据，每个组织和期间只生成一次。</h2>
     * <ol>
     *     <li>存在暂存单时，调用copyStepsData复制数据。</li>
     *     <li>不存在暂存单时，调用重新计算的逻辑。</li>
     * </ol>
     */
    public void genTpDataWhenEdit(String orgIdStr, String skssqq, String skssqz, IFormView getView, IPageCache rootPageCache) {
        // Generation flags live in the root page cache as one JSON map. Its key is
        // "orgid#skssqq#skssqz#is_gen_tp", for example org 100 gives
        // "100#<start>#<end>#is_gen_tp".
        Map<String, String> isGenTpMap = StringUtils.isEmpty(rootPageCache.get("is_gen_tp")) ? new HashMap<>(8) : (Map<String, String>) SerializationUtils.fromJsonString(rootPageCache.get("is_gen_tp"), Map.class);
        String key = new StringBuilder().append(orgIdStr).append("#").append(skssqq).append("#").append(skssqz).append("#").append("is_gen_tp").toString();
        if (Y.equalsIgnoreCase(isGenTpMap.get(key))) {
            return;
        }
        // 生成底稿数据
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        DynamicObject draft = queryRraft(Long.parseLong(orgIdStr), startDate, endDate);
        if (draft != null) {
            copyStepsData(Long.parseLong(orgIdStr), startDate, endDate, true);
        } else {
            recalStepsData(orgIdStr, skssqq, skssqz, getView, rootPageCache);
        }
        // The flag is set even when recalStepsData returns false, and saveChanges persists the map
        // at once.
        isGenTpMap.put(key, Y);
        rootPageCache.put("is_gen_tp", SerializationUtils.toJsonString(isGenTpMap));
        rootPageCache.saveChanges();
    }

    /**
     * genTpDataWhenEdit calls this with filedChanged true whenever a draft exists for the org and
     * period.
     */
    public abstract void copyStepsData(Long orgId, Date startDate, Date endDate, boolean filedChanged);

    /**
     * Returns whether recalculation succeeded; confirmRecalc switches to edit mode only on true.
     * Dates arrive as yyyy-MM-dd strings.
     */
    public abstract boolean recalStepsData(String orgId, String skssqq, String skssqz, IFormView getView, IPageCache rootPageCache);

}
