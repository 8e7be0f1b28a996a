/*
 * Runs a five-step editor for one organization's step data over a tax period. The header holds the
 * organization, the period start and end, the version and the draft number, and each step opens as
 * a child form inside the content tab through showInnerTbPage. The page cache carries the shared
 * state: the focused step, the EDIT or VIEW status, the step-two child page id, a flag for unsaved
 * step-two changes and the carried-over declaration edits. Entering EDIT fills the temporary
 * entities from the saved ones or recalculates them. Saving copies the temporary data back,
 * applies the declaration edits to the saved summary and creates or touches the draft main record.
 * Toolbar operations pass license checks in beforeDoOperation and run in afterDoOperation only
 * when checkArg accepts the header, while confirm answers return through confirmCallBack and
 * dialog closes through closedCallBack.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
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
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.rdesd.business.draftmain.DraftMainBusiness;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.entity.MutexLockData;
import kd.taxc.rdesd.common.helper.DownPermissionPlugin;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzExportUtils;
import kd.taxc.rdesd.common.util.FzzMxbV2ExportUtils;
import kd.taxc.rdesd.formplugin.AbstractEditOperationMutexLockPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Form plugin for the step editor. The parent class takes its edit lock from getMutexLockData, and
 * the plugin registers itself as the F7 listener of the organization field so that beforeF7Select
 * can narrow the choices.
 */
public class FzzEditPlugin extends AbstractEditOperationMutexLockPlugin implements BeforeF7SelectListener {
    
    private static final Log logger = LogFactory.getLog(FzzEditPlugin.class);

    /**
     * Page-cache key for the current step, stored as a string from "1" to "5". afterDoOperation
     * and click parse it with Integer.parseInt to work out the neighbouring or target step, so it
     * must hold digits whenever those handlers run.
     */
    protected static final String FOCUS_PAGE = "focuspage";

    private static final String TOOL_BAR = "toolbarap";

    /**
     * Second toolbar. Its item clicks are registered next to the main toolbar, so its operations
     * also reach beforeDoOperation and afterDoOperation.
     */
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";

    /**
     * Page-cache key that showInnerTbPage sets to "true" each time it opens a step form.
     */
    private static final String NEED_REFRESH = "need_refresh";

    /**
     * Callback id of the unsaved-changes confirm shown by cancelEdit. confirmCallBack compares it
     * case-insensitively and goes on to confirmCancelEdit only on Yes.
     */
    private static final String CANCEL_EDIT = "cancelEdit";

    private static final String ID = "id";

    /**
     * Custom-param key sent to every step form. showInnerTbPage always passes false here, so
     * read-only behaviour is left to the OperationStatus param sent with it.
     */
    protected static final String READ_ONLY = "readonly";

    /**
     * Container key where each step form is shown in-container, replacing the previous step in the
     * same area.
     */
    protected static final String CONTENT_TAB = "tabcontent";

    /**
     * Operation keys that afterDoOperation turns into a move of one step forward or back from the
     * focused step.
     */
    private static final String NEXT_KEY = "next";

    private static final String FORWARD_KEY = "forward";

    /**
     * Flag value written to and compared with the page cache and the hyperlink param. All
     * comparisons ignore case.
     */
    private static final String Y = "Y";

    /**
     * When this custom param equals Y, ignoring case, afterCreateNewData fills the header from the
     * orgid, skssqq and skssqz params in yyyy-MM-dd form instead of using defaults.
     */
    public static final String IS_HYPERLINK_CLICK = "isHyperLinkClick";

    /**
     * Entity id of the declaration child form. forWardStep keeps the edits of step five only when
     * the open child view has this entity.
     */
    private static final String BDTAXR_DECLARE_NEW = "bdtaxr_declare_new";

    /**
     * Maps the step strings "1" to "5" to page types, whose entity and show type
     * createShowParameter uses. Its size goes to the step forms as totalsteps. The map is static,
     * so all plugin instances share it.
     */
    private final static Map<String, DeclarePageType> DECLARE_PAGE_MAP = new HashMap<>();

    /**
     * Refills the shared step map on each initialize. Putting the same five keys again replaces
     * the values without adding entries, so totalsteps stays 5.
     */
    @Override
    public void initialize() {
        DECLARE_PAGE_MAP.put("1",DeclarePageType.RDESD_FZZBZ_PAGE1);
        DECLARE_PAGE_MAP.put("2",DeclarePageType.RDESD_FZZBZ_PAGE2);
        DECLARE_PAGE_MAP.put("3",DeclarePageType.RDESD_FZZBZ_PAGE3);
        DECLARE_PAGE_MAP.put("4",DeclarePageType.RDESD_FZZBZ_PAGE4);
        DECLARE_PAGE_MAP.put("5",DeclarePageType.RDESD_FZZBZ_PAGE5);
    }

    /**
     * Wires the step indicators status1 to status5 to beforeClick and click, where the trailing
     * digit becomes the target step. The cast assumes the orgid control is a basedata field, and
     * both toolbars are registered for item clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { "status1", "status2", "status3" ,"status4","status5"});
        BasedataEdit org = (BasedataEdit) this.getControl("orgid");
        org.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOL_BAR,TOOL_BAR_DECLARE);
    }

    /**
     * Sets the header on a new form. Hyperlink openings take their values from the params, and all
     * other openings get defaults from initArg.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (Y.equalsIgnoreCase((String) customParams.get(IS_HYPERLINK_CLICK))) {
            loadFromHyperLink(customParams);
        } else {
            initArg();
        }
        // Step one opens straight away only when an organization ended up on the model. initArg
        // leaves orgid empty when the user has no permitted taxpayer organization, and
        // loadFromHyperLink does the same when a param is missing.
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        if (StringUtils.isNotEmpty(orgId)) {
            showInnerTbPage("1", orgId);
        }
        // mark the page as opened from a workflow when the caller says so
        if (customParams.get("checkisopenbyworkflow") != null && this.getModel().getProperty("checkisopenbyworkflow") != null) {
            this.getModel().setValue("checkisopenbyworkflow", true);
        }
    }

    /**
     * Applies license checks to Donothing operations before they run. Setting cancel on the args
     * stops the operation, so afterDoOperation does not move to another step.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations of any other type pass through without a check.
        Object source = args.getSource();
        if (!(source instanceof Donothing)) {
            return;
        }
        String operateKey = ((Donothing)source).getOperateKey();
        // Reads the draft number as a string. setDraftNo fills it whenever the header is created
        // or changed, so it is expected to be set by the time a toolbar operation runs.
        String billNo = this.getModel().getValue("draftnumber").toString();
        // edit is checked only when a draft with this number already exists. next is checked only
        // while none exists, that is before the first save. Either check cancels the operation
        // when the particularity license fails.
        if (operateKey.equals("edit")) {
            if (DraftMainBusiness.existsDataWithBillNo(billNo)) {
                if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())) {
                    args.setCancel(true);
                }
            }
        } else {
            if (operateKey.equals("next")) {
                if (!DraftMainBusiness.existsDataWithBillNo(billNo)) {
                    if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())) {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Dispatches toolbar operations by key. It reads the focused step, organization and dates once
     * and hands them to the step handlers.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        String focusPage = getPageCache().get(FOCUS_PAGE);
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // Every branch, close included, is skipped when checkArg rejects the header, and checkArg
        // shows its own error notification.
        if (checkArg()) {
            switch (key) {
                case NEXT_KEY:
                    // Moves one step forward. Example: focus "2" gives "3", and nextStep runs its
                    // EDIT checks before opening step 3.
                    String nextNewPage = String.valueOf(Integer.parseInt(focusPage) + 1);
                    nextStep(orgId, startDate, endDate, nextNewPage);
                    break;
                case FORWARD_KEY:
                    // Moves one step back. Example: focus "5" gives "4", and forWardStep keeps the
                    // declaration edits before leaving step 5.
                    String forwardNewPage = String.valueOf(Integer.parseInt(focusPage) - 1);
                    forWardStep(orgId, focusPage, forwardNewPage);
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
                // Both keys share one handler, which reads whether to set or clear the flag from
                // the key itself.
                case "bkjjkc_yes":
                case "bkjjkc_no":
                    bkjjkc(key);
                    break;
                case "fzzmxbdc":
                    // Passing true lets fzzmxbdc warn about an invalid sheet name first. A Yes on
                    // that warning calls it again with false, which exports directly.
                    fzzmxbdc(true);
                    break;
                case "edit_fyxm":
                    editFyxm();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a modal for choosing a project for the selected step-two rows. It runs only with a
     * complete header, on step 2, in EDIT status and with at least one selected row. The choice
     * comes back to closedCallBack under action id edit_fyxm, which reads the same list selection
     * again.
     */
    private void editFyxm() { 
        long orgId = getModel().getValue("orgid") == null ? 0L : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // Returns without a message when a header value is missing, unlike checkArg, which reports
        // each missing value.
        if (orgId == 0L || startDate == null || endDate == null) {
            return;
        }
        String focusPage = getPageCache().get(FOCUS_PAGE);
        if (!"2".equalsIgnoreCase(focusPage)) {
            return;
        }
        // only the step-two list in edit status can be changed
        String pageId = getPageCache().get("step2_pageId");
        // Gets the step-two child view from the page id kept in the root page cache under
        // step2_pageId.
        IFormView stepTwoView = this.getView().getView(pageId);
        String operationStatus = getPageCache().get("OperationStatus");
        boolean isTp = OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus);
        if (!isTp) {
            return;
        }
        // The list control key is resolved from the step-two page cache, so the selection read
        // here is the one shown in that child form.
        String billliStap = FzzEditUtils.getBillliStap(true, stepTwoView.getPageCache());
        BillList billlist = stepTwoView.getControl(billliStap);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9009\u4e2d\u6570\u636e\u884c\u3002", "FzzEditPlugin_28", "taxc-rdesd", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "edit_fyxm");
        param.setCloseCallBack(closeCallBack);
        param.setFormId("rdesd_fyxm_dialog");
        // The dialog receives only the organization id, as a string.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        customParams.put("orgid", String.valueOf(orgId));
        param.setCustomParams(customParams);
        param.setCaption(ResManager.loadKDString("\u8bbe\u7f6e\u7814\u53d1\u9879\u76ee", "FzzEditPlugin_29", "taxc-rdesd", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);

    }

    /**
     * Handles the closing of the project dialog. It writes the chosen project, the matching
     * project record, the declaration item, the allocation status and possibly the pay type onto
     * every selected temporary step-two row, saves them and refreshes the step-two list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackId = event.getActionId();
        if ("edit_fyxm".equalsIgnoreCase(callBackId)) {
            // A null map or one without yfxmxx means nothing was chosen, and no row changes. A
            // yfxmxx key holding null is accepted and clears the project fields on the selected
            // rows.
            Map<String,DynamicObject> valueMap = (Map<String,DynamicObject>)event.getReturnData();
            if (valueMap == null || !valueMap.containsKey("yfxmxx")) {
                return;
            }
            // declaration items used for the additional deduction
            QFilter qFilter = new QFilter("purpose", "like", "%jjkc%");
            // Collects the ids of the declaration items whose purpose contains jjkc. They are used
            // below to pick the project's declaration item.
            List<Long> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilter.toArray(), null, -1);
            DynamicObject newValue = valueMap.get("yfxmxx");

            String pageId = getPageCache().get("step2_pageId");
            IFormView stepTwoView = this.getView().getView(pageId);
            String billliStap = FzzEditUtils.getBillliStap(true, stepTwoView.getPageCache());
            BillList billlist = stepTwoView.getControl(billliStap);
            // The selection is read again at callback time, so the rows changed are the ones
            // selected when the dialog closes.
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            Set<Object> selectRowIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            QFilter filter = new QFilter(ID, "in", selectRowIds);
            // Loads full objects of the selected temporary rows so that they can be changed and
            // saved back.
            DynamicObject[] wftTps = BusinessDataServiceHelper.load("rdesd_fzzmx_wft_tp", "id,baseproject,yfxmxx,paytype,byyfxm,bkjjkc,sbxm," +
                    "withinallocate,allocatestatus", filter.toArray());
            DynamicObject sbxm = null;
            DynamicObject yfxm = null;
            if (newValue != null) {
                long orgId = getModel().getValue("orgid") == null ? 0L : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
                Date startDate = (Date) getModel().getValue("skssqq");
                Date endDate = (Date) getModel().getValue("skssqz");
                // Looks up the project record of the chosen base project for this organization and
                // period. When none is found, yfxm and sbxm stay null and are written as null.
                yfxm = FzzEditUtils.queryYfxmByBaseProjectId(String.valueOf(orgId), DateUtils.format(startDate),
                        DateUtils.format(endDate), Long.parseLong(newValue.getString(ID)));
                MulBasedataDynamicObjectCollection sbxmxxs = yfxm != null ? (MulBasedataDynamicObjectCollection) yfxm.get("sbxmxxs") : null;
                if (sbxmxxs != null) {
                    // take the declaration item only when exactly one matches
                    List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong(ID))).collect(Collectors.toList());
                    // Example: when two of the project's declaration items have a jjkc purpose,
                    // sbxm stays null, and when exactly one does, it becomes that item.
                    if (CollectionUtils.isNotEmpty(collect) && collect.size() == 1) {
                        sbxm = collect.get(0).getDynamicObject("fbasedataid");
                    }
                }
            }
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(1);
            for (DynamicObject wftTp : wftTps) {
                // Allocation status depends on the row's withinallocate value, the new project and
                // the not-deductible flag, so it is recomputed on every change of project.
                String allocateStatus = FzzEditUtils.getAllocateStatus(wftTp.getString("withinallocate"), newValue,wftTp.getBoolean("bkjjkc"));
                wftTp.set("allocatestatus",allocateStatus);
                wftTp.set("baseproject",newValue);
                wftTp.set("yfxmxx",yfxm);
                wftTp.set("sbxm",sbxm);
                // pay type follows the R&D project when the row is set to do so
                if (wftTp.getBoolean("byyfxm")) {
                    // The pay type is copied from the project record, or cleared when there is
                    // none, only on rows whose byyfxm flag is set. Other rows keep their own pay
                    // type.
                    String paytype = yfxm == null ? null : yfxm.getString("paytype");
                    wftTp.set("paytype",paytype);
                }
                modifyDynamicObjects.add(wftTp);
            }
            // Only a non-empty save result marks step two as changed, refreshes the list and child
            // view and shows the success tip. The updatemap_step2_change flag makes
            // hasUpdateDataNotSave report unsaved changes from then on.
            Object[] save = SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
            if (save != null && save.length > 0) {
                getPageCache().put("updatemap_step2_change",Y);
                billlist.refresh();
                stepTwoView.invokeOperation("refresh");
                // Sends the child view's pending updates to the client together with this form's
                // response.
                this.getView().sendFormAction(stepTwoView);
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fee\u6539\u6210\u529f\u3002", "FzzEditPlugin_30", "taxc-rdesd", new Object[0]));
            }
            // The operation log entry is written whether or not the save returned rows.
            OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create", ResManager.loadKDString("\u8bbe\u7f6e\u7814\u53d1\u9879\u76ee", "FzzEditPlugin_29", "taxc-rdesd", new Object[0]),
                    String.format(ResManager.loadKDString("\u7f16\u53f7%1$s,\u8bbe\u7f6e\u7814\u53d1\u9879\u76ee\u6210\u529f", "FzzEditPlugin_67", "taxc-rdesd", new Object[0]), this.getModel().getDataEntity().getString("draftnumber")));
        }

    }

    /**
     * Reacts to header changes. It restores cleared values, keeps the orgid cache current and
     * picks the version from the period. When the header then passes checkArg, it gets the draft
     * number, drops the cached state and reopens step one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Changes without an app id or without a change set are ignored.
        if (appId == null || changeData == null || changeData.length == 0) {
            return;
        }
        String name = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        // a cleared value is restored to the old one
        if (newValue == null && null != changeData[0].getOldValue()) {
            getModel().setValue(name, changeData[0].getOldValue());
            return;
        }
        // orgId becomes 0 when the organization is empty, and setDraftNo then returns without
        // changing the draft number.
        Long orgId = getModel().getValue("orgid") == null ? 0L : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        String version = (String) getModel().getValue("version");
        switch (name) {
            case "orgid":
                getPageCache().put("orgid", String.valueOf(orgId));
                break;
            case "skssqz":
            case "skssqq":
                if (startDate == null || endDate == null) {
                    break;
                }
                // The version follows the period only within one year starting on 01-01. Example:
                // 2023-01-01 to 2023-09-30 gives dsyj, and 2023-01-01 to 2023-12-31 gives hsqj.
                // Any other period leaves the version as it is, and checkArg below then rejects
                // the header.
                if (!DateUtils.format(startDate, "yyyy").equalsIgnoreCase(DateUtils.format(endDate, "yyyy"))) {
                    break;
                }
                if (!"01-01".equalsIgnoreCase(DateUtils.format(startDate, "MM-dd")) ||
                        (!("09-30".equalsIgnoreCase(DateUtils.format(endDate, "MM-dd")))
                                && !"12-31".equalsIgnoreCase(DateUtils.format(endDate, "MM-dd")))) {
                    break;
                }
                String newVersion = "09-30".equalsIgnoreCase(DateUtils.format(endDate, "MM-dd")) ? "dsyj" : "hsqj";
                if (!StringUtils.equalsIgnoreCase(newVersion, version)) {
                    // Written on the data entity and refreshed in the view explicitly, not through
                    // setValue.
                    this.getModel().getDataEntity().set("version", newVersion);
                    this.getView().updateView("version");
                }
                break;
            default:break;
        }
        // Every accepted header change gets a fresh draft number lookup, loses its cached status
        // and edits, and reopens step one.
        if (checkArg()) {
            setDraftNo(startDate, endDate, orgId);
            removeOldCache();
            showInnerTbPage("1", String.valueOf(orgId));
        }

    }

    /**
     * Clearing OperationStatus makes showInnerTbPage choose EDIT or VIEW again from the draft of
     * the new header. Clearing is_gen_tp makes the temporary data be prepared again, and clearing
     * QTSX_DeclareUpdateMap drops declaration edits carried over from the old header.
     */
    private void removeOldCache() {
        getPageCache().remove("OperationStatus");
        getPageCache().remove("sbbid");
        getPageCache().remove("is_gen_tp");
        getPageCache().remove("QTSX_DeclareUpdateMap");
    }

    /**
     * Applies the same license rule as the next operation to the step-two indicator. While the
     * draft number has no saved draft, a failed particularity check cancels the click before the
     * parent handler runs.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("status2".equals(key)) {
            String billNo = this.getModel().getValue("draftnumber").toString();
            if (!DraftMainBusiness.existsDataWithBillNo(billNo)) {
                if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())) {
                    evt.setCancel(true);
                    return;
                }
            }
        }
        super.beforeClick(evt);
    }

    /**
     * Jumps to the step whose indicator was clicked. Clicks are ignored until organization, both
     * dates and version are all set.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (getModel().getValue("orgid") == null || getModel().getValue("skssqq") == null ||
                getModel().getValue("skssqz") == null || getModel().getValue("version") == null) {
            return;
        }
        String orgId = ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (key.startsWith("status")) {
            // Example: the key status3 gives the target "3".
            String targetPage = key.replace("status", "");
            String focusPage = getPageCache().get(FOCUS_PAGE);
            if (targetPage.equals(focusPage)) {
                return;
            }
            // in edit status steps cannot be skipped forward
            if (OperationStatus.EDIT.name().equalsIgnoreCase(getPageCache().get("OperationStatus")) && (Integer.parseInt(targetPage) > (Integer.parseInt(focusPage) + 1))) {
                return;
            }
            // Jumps forward pass through nextStep and its EDIT checks. Jumps back pass through
            // forWardStep, which keeps the step-five edits.
            if (Integer.parseInt(targetPage) > Integer.parseInt(focusPage)) {
                nextStep(orgId, startDate, endDate, targetPage);
            } else {
                forWardStep(orgId, focusPage, targetPage);
            }
        }
    }

    /**
     * Carries out the actions that were waiting on a confirm. cancelEdit, recalc and fzzmxbdc go
     * on only on Yes, while the next callback comes from the OK-only notice of nothing to allocate
     * and always opens step three.
     */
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
        } else if ("next".equals(callBackId)) {
            String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
            showInnerTbPage("3", orgId);
        }

    }

    /**
     * Limits the organization F7 list to the permitted taxpayer organizations.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(name, "orgid")) {
            List<Long> allTaxOrgList = getAllTaxOrgIds();
            QFilter filter;
            // With no permitted organization, the filter on id being null matches nothing, so the
            // list shows no rows instead of all of them.
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(allTaxOrgList)) {
                filter = new QFilter("id", "is null", null);
            } else {
                filter = new QFilter("id", "in", allTaxOrgList);
            }
            evt.addCustomQFilter(filter);
        }

    }

    /**
     * Fills organization, tax period and version with defaults.
     */
    private void initArg() {
        // By default the period runs from January 1st of the current year to getDayFirst of its
        // last date, and passed params must be in yyyyMMdd form. Example: no params in 2024 gives
        // 2024-01-01 to 2024-12-31 and version hsqj.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Date startDate = customParams.get("skssqq") == null ? DateUtils.getFirstDateOfYear(new Date()) :
                DateUtils.stringToDate2(customParams.get("skssqq").toString(),"yyyyMMdd");
        getModel().setValue("skssqq", startDate);
        Date endDate = customParams.get("skssqz") == null ? DateUtils.getDayFirst(DateUtils.getLastDateOfYear(new Date())) :
                DateUtils.stringToDate2(customParams.get("skssqz").toString(), "yyyyMMdd");
        getModel().setValue("skssqz", endDate);
        // Without a usable organization the error is shown, and orgid, version and draft number
        // stay unset, so afterCreateNewData opens no step.
        String defaultOrg = getDefaultOrg();
        if (null == defaultOrg) {
            getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u7a0e\u52a1\u7ec4\u7ec7\uff0c\u8bf7\u524d\u5f80\u57fa\u7840\u8d44\u6599\u8fdb\u884c\u914d\u7f6e\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "FzzEditPlugin_31", "taxc-rdesd", new Object[0]));
            return;
        }
        Long orgId = Long.parseLong(defaultOrg);
        // Any end date that does not end in 12-31 gets dsyj, even when it is not 09-30. checkArg
        // rejects such a period later.
        String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        getModel().setValue("orgid", orgId);
        getModel().setValue("version", version);
        getPageCache().put("orgid", String.valueOf(orgId));
        setDraftNo(startDate,endDate,orgId);
    }

    /**
     * Prefers the organization of the current request when it is a permitted taxpayer. Otherwise
     * it takes the first node of the user's permission tree for this app and entity that is one,
     * and returns null when neither exists.
     */
    private String getDefaultOrg() {
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs = getAllTaxOrgIds();
        if (!org.apache.commons.collections4.CollectionUtils.isEmpty(allTaxOrgs) && allTaxOrgs.contains(Long.parseLong(currOrgId))) {
            return currOrgId;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
        for (TreeNode node : nodeList) {
            // Each tree node id is parsed as a long before it is compared with the permitted ids.
            if (allTaxOrgs.contains(Long.parseLong(node.getId()))) {
                currOrgId = node.getId();
                return currOrgId;
            }
        }
        return null;
    }

    /**
     * Ids of the taxpayer organizations the user has permission for.
     */
    private List<Long> getAllTaxOrgIds() {
        return RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();

    }

    /**
     * Reuses the bill number of the draft saved for this organization and period. When there is
     * none, it asks the code rule of rdesd_draft_main for a new number under the model's
     * organization. The number is only put on the form here, and saveOrUpdateRraft stores it at
     * the first save.
     */
    private void setDraftNo(Date startDate,Date endDate,Long orgId) {
        String readNumber = "";
        // A null or zero organization leaves the draft number field unchanged.
        if (orgId == null || orgId == 0L) {
            return;
        }
        if (startDate != null && endDate != null) {
            String raftNo = queryRraftNo(orgId, startDate, endDate);
            if (StringUtils.isNotEmpty(raftNo)) {
                readNumber = raftNo;
            }
        }
        // The new number uses the orgid currently on the model, so callers set orgid before
        // calling this.
        if (StringUtils.isEmpty(readNumber) && getModel().getValue("orgid") != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_draft_main");
            readNumber = CodeRuleServiceHelper.getNumber("rdesd_draft_main",
                    dynamicObject, ((DynamicObject) getModel().getValue("orgid")).getString(ID));
        }
        getModel().getDataEntity().set("draftnumber",readNumber);
        getView().updateView("draftnumber");
    }

    /**
     * Returns the bill number of the saved draft, or null when no draft exists for the
     * organization and period.
     */
    public String queryRraftNo(Long orgId, Date startDate,Date endDate) {
        DynamicObject raft = queryRraft(String.valueOf(orgId), startDate, endDate);
        return raft == null ? null : raft.getString("billno");
    }

    /**
     * Exports the detail ledger of the selected declaration item.
     */
    private void fzzmxbdc(Boolean showWarn) {
        // Exports one declaration item's detail workbook. It needs the full header and a row
        // selected in the detail page.
        long orgId = getModel().getValue("orgid") == null ? 0L : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (orgId == 0L || startDate == null || endDate == null) {
            return;
        }
        // mxb_selected holds the item id and a pay-type label joined by '#'. The label is compared
        // with a localized resource string: a match gives cost and any other label gives capital.
        String selected = getPageCache().get("mxb_selected");
        if (StringUtils.isEmpty(selected)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9009\u4e2d\u6570\u636e\u884c\u3002", "FzzEditPlugin_28", "taxc-rdesd", new Object[0]));
            return;
        }
        String[] split = selected.split("#");
        Long sbxmId = Long.parseLong(split[0]);
        String paytype = ResManager.loadKDString("\u8d39\u7528\u5316", "FzzEditPlugin_32", "taxc-rdesd", new Object[0]).equalsIgnoreCase(split[1]) ? "cost" : "capital";
        // the item name becomes the sheet name, so it is checked first
        QFilter sbxmFilter = new QFilter("id", "=", sbxmId);
        DynamicObject rdesdSbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,name,number", sbxmFilter.toArray());
        List<String> names = Collections.singletonList(rdesdSbxmxx.getString("name"));
        // A non-empty map means the item name does not suit a sheet name. With showWarn true a
        // Yes/No confirm is shown, and its Yes calls this method again with false, which skips
        // straight to the export.
        Map<String,String>  errorSheetNameMap = FzzExportUtils.checkSheetName(names);
        if (MapUtils.isNotEmpty(errorSheetNameMap) && showWarn) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("fzzmxbdc", this);
            String mainDesc = ResManager.loadKDString("\u4e3a\u5de5\u4f5c\u8868\u8f93\u5165\u7684\u7533\u62a5\u9879\u76ee\u540d\u79f0\u65e0\u6548\uff0c\u5c06\u5bf9\u540d\u79f0\u9650\u5236\u572831\u4e2a\u5b57\u7b26\u4ee5\u5185\uff0c\u5e76\u53bb\u9664\u4ee5\u4e0b\u4efb\u4e00\u5b57\u7b26: : \\  / ? * [ ] ' \" < > |","FzzEditPlugin_33",
                    "taxc-rdesd",new Object[0]);
            this.getView().showConfirm(mainDesc, MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks);
        } else {
            String operationStatus = getPageCache().get("OperationStatus");
            // The current operation status is passed on to the export utility together with the
            // organization, item, pay type and period.
            String downloadExcelFile = FzzMxbV2ExportUtils.downloadExcelFile(orgId, sbxmId, paytype, startDate, endDate, operationStatus);
            // The file path is handed to the download permission helper, and the display name is
            // the path without its /fzzmxtz/ segment.
            this.getView().download(DownPermissionPlugin.downControl(this.getView(), downloadExcelFile,downloadExcelFile.replace("/fzzmxtz/",""),"47150e89000000ac"));
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u51fa\u6210\u529f\u3002", "FzzEditPlugin_34", "taxc-rdesd", new Object[0]));
        }
    }

    /**
     * Sets the "not deductible" flag on the selected step-two rows.
     * @param type bkjjkc_yes or bkjjkc_no
     */
    private void bkjjkc(String type) {
        // Sets or clears the not-deductible flag on the selected temporary step-two rows. The
        // guards match editFyxm: full header, step 2, EDIT status and a selection.
        long orgId = getModel().getValue("orgid") == null ? 0L : ((DynamicObject) getModel().getValue("orgid")).getLong(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (orgId == 0L || startDate == null || endDate == null) {
            return;
        }
        String focusPage = getPageCache().get(FOCUS_PAGE);
        if (!"2".equalsIgnoreCase(focusPage)) {
            return;
        }
        // bkjjkc_yes sets the flag to true, and any other key sets it to false.
        boolean bkjjkcResult = "bkjjkc_yes".equalsIgnoreCase(type);
        String pageId = getPageCache().get("step2_pageId");
        IFormView stepTwoView = this.getView().getView(pageId);
        String operationStatus = getPageCache().get("OperationStatus");
        boolean isTp = OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus);
        if (!isTp) {
            return;
        }
        String billliStapName = FzzEditUtils.getBillliStap(true, stepTwoView.getPageCache());
        BillList billlist = stepTwoView.getControl(billliStapName);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9009\u4e2d\u6570\u636e\u884c\u3002", "FzzEditPlugin_28", "taxc-rdesd", new Object[0]));
            return;
        }
        Set<Object> selectRowIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        QFilter filter = new QFilter(ID,"in",selectRowIds);
        DynamicObjectCollection query = QueryServiceHelper.query("rdesd_fzzmx_wft_tp", "id,bkjjkc", filter.toArray());
        // only rows whose flag actually changes are updated
        List<Long> updateIds = new ArrayList<>(8);
        for (DynamicObject rowObj : query) {
            Boolean bkjjkc = rowObj.getBoolean("bkjjkc");
            // Example: selected rows with flags true, false and false and the key bkjjkc_yes give
            // two ids, those of the false rows. The row that already matches is left alone.
            if (bkjjkc.compareTo(bkjjkcResult) != 0) {
                updateIds.add(rowObj.getLong(ID));
            }
        }
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(updateIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u6570\u636e\u9700\u8981\u4fee\u6539\u3002", "FzzEditPlugin_35", "taxc-rdesd", new Object[0]));
            return;
        }
        QFilter updateFilter = new QFilter("id", "in", updateIds);
        // Rows are loaded again as full objects, and their allocation status is recomputed after
        // the flag is set because it depends on the flag.
        DynamicObject[] wftList = BusinessDataServiceHelper.load("rdesd_fzzmx_wft_tp", "id,bkjjkc,baseproject,allocatestatus,withinallocate", updateFilter.toArray());
        for (DynamicObject dyo : wftList) {
            dyo.set("bkjjkc",bkjjkcResult);
            String allocateStatus = FzzEditUtils.getAllocateStatus(dyo.getString("withinallocate"),dyo.get("baseproject"),dyo.getBoolean("bkjjkc"));
            dyo.set("allocatestatus",allocateStatus);
        }
        // update is used because every row here already exists, and the changed flag then makes
        // hasUpdateDataNotSave report unsaved changes.
        SaveServiceHelper.update(wftList);
        getPageCache().put("updatemap_step2_change", Y);
        billlist.refresh();
        stepTwoView.invokeOperation("refresh");
        this.getView().sendFormAction(stepTwoView);
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4e0d\u53ef\u52a0\u8ba1\u6263\u9664\u4fee\u6539\u6210\u529f\u3002", "FzzEditPlugin_36", "taxc-rdesd", new Object[0]));
        String draftnumber = getModel().getDataEntity().getString("draftnumber");
        // The yes or no word chosen here fills both the log title and the log message.
        String opration = bkjjkcResult ? ResManager.loadKDString("\u662f", "FzzEditPlugin_57", "taxc-rdesd", new Object[0]) :
                ResManager.loadKDString("\u5426", "FzzEditPlugin_58", "taxc-rdesd", new Object[0]);
        OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create", String.format(ResManager.loadKDString("\u4e0d\u53ef\u52a0\u8ba1\u6263\u9664-%1$s","FzzEditPlugin_59",
                        "taxc-rdesd",new Object[0]),opration)
                ,String.format(ResManager.loadKDString("\u7f16\u53f7%1$s,\u4e0d\u53ef\u52a0\u8ba1\u6263\u9664%2$s\u4fee\u6539\u6210\u529f\u3002", "FzzEditPlugin_56", "taxc-rdesd", new Object[0]), draftnumber,opration));
    }

    /**
     * Recalculates, asking first when there are unsaved changes.
     */
    private void recalc() {
        // With no unsaved changes, recalculation runs directly. Otherwise a confirm is shown, and
        // its Yes reaches confirmRecalc through confirmCallBack under the recalc id.
        if (hasUpdateDataNotSave()) {
            String mainDesc =ResManager.loadKDString("\u91cd\u65b0\u8ba1\u7b97\u5c06\u5bfc\u81f4\u539f\u6709\u7533\u62a5\u6570\u636e\u88ab\u6e05\u7a7a\u4e14\u91cd\u65b0\u8ba1\u7b97\uff0c\u662f\u5426\u9700\u8981\u6267\u884c\u6b64\u64cd\u4f5c?","FzzEditPlugin_37",
                    "taxc-rdesd",new Object[0]);
            String leftDesc = ResManager.loadKDString("\u53d6\u6d88", "FzzEditPlugin_38", "taxc-rdesd", new Object[0]);
            String rightDesc = ResManager.loadKDString("\u786e\u8ba4", "FzzEditPlugin_39", "taxc-rdesd", new Object[0]);
            showConfirm("recalc", mainDesc, leftDesc, rightDesc);
        } else {
            confirmRecalc();
        }
    }

    /**
     * Resets the step data for the header. Only when that succeeds does it force EDIT status and
     * reopen step one. The log entry is written even when no project was found.
     */
    private void confirmRecalc() {
        String orgId = ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        boolean recalStepsData = recalStepsData(orgId, skssqq, skssqz, this.getView(), this.getPageCache());
        if (recalStepsData) {
            // The status is flushed to the cache before step one opens, so the child form and
            // showInnerTbPage read EDIT.
            getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
            getPageCache().saveChanges();
            showInnerTbPage("1", orgId);
        }
        OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create", ResManager.loadKDString("\u91cd\u65b0\u8ba1\u7b97","FzzEditPlugin_60", "taxc-rdesd",
                        new Object[0]), String.format(ResManager.loadKDString("\u7f16\u53f7%1$s,\u91cd\u65b0\u8ba1\u7b97\u6210\u529f","FzzEditPlugin_61",
                        "taxc-rdesd",new Object[0]),getModel().getDataEntity().getString("draftnumber")));
    }

    /**
     * Resets the cached step data and checks that R&D projects exist.
     *
     * @return false when there is no R&D project for the period
     */
    public static boolean  recalStepsData(String orgIdStr, String skssqq, String skssqz, IFormView view, IPageCache rootPageCache) {
        // Drops the carried declaration edits and flags step one as changed before the project
        // check, so both take effect even when false is returned. The method is static and uses
        // only the view and cache passed in.
        rootPageCache.remove("QTSX_DeclareUpdateMap");
        rootPageCache.put("updatemap_step1_change", Y);
        rootPageCache.saveChanges();
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // Looks for valid projects for jjkc in the organization and period. An empty list shows
        // the error and returns false.
        List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(Long.parseLong(orgIdStr)), startDate, endDate, "jjkc");
        if (yfmxList.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("\u7814\u53d1\u9879\u76ee\u4fe1\u606f\u4e3a\u7a7a\uff0c\u65e0\u9700\u7f16\u5236\u8f85\u52a9\u8d26\u3002", "FzzEditPlugin_40", "taxc-rdesd", new Object[0]));
            return false;
        }

        return true;
    }


    /**
     * Whether step two or the declaration page holds unsaved changes.
     */
    private boolean hasUpdateDataNotSave() {
        // Step-two edits set a flag directly. Otherwise it compares the stored other-item
        // subtotals (isView true) with the current values including declaration edits (isView
        // false).
        if (Y.equalsIgnoreCase(getPageCache().get("updatemap_step2_change"))) {
            return true;
        }
        Map<String, String> newQtsx = getQtsxDeclareMap(false);
        Map<String, String> oldQtsx = getQtsxDeclareMap(true);
        return checkIsUpdate(oldQtsx, newQtsx);
    }

    /**
     * Walks only the edited map and compares each value with the stored one, both rounded HALF_UP
     * to two places. Example: 10.004 and 10.00 count as equal, while 10.005 becomes 10.01 and
     * differs. The first difference is logged with both maps and returns true, and keys found only
     * in the initial map are ignored.
     */
    private boolean checkIsUpdate(Map<String, String> initDataMap, Map<String, String> editDataMap) {
        for (Map.Entry<String, String> entry : editDataMap.entrySet()) {
            String initValue = initDataMap.get(entry.getKey());
            BigDecimal initValueBigDecimal = new BigDecimal(initValue).setScale(2, RoundingMode.HALF_UP);
            BigDecimal newValueBigDecimal = new BigDecimal(entry.getValue()).setScale(2, RoundingMode.HALF_UP);
            if (initValueBigDecimal.compareTo(newValueBigDecimal) == 0) {
                continue;
            }
            logger.info(String.format(ResManager.loadKDString("\u7b2c5\u6b65\u6570\u636e\u5b58\u5728\u7f16\u8f91\uff0cinitDataMap: %1$s,editDataMap: %2$s", "FzzEditPlugin_3", "taxc-rdesd", new Object[0])
                    , SerializationUtils.toJsonString(initDataMap), SerializationUtils.toJsonString(editDataMap)));
            return true;
        }
        return false;
    }

    /**
     * Values of the other-item subtotals.
     *
     * @param isView true to read only the stored values, without pending edits
     */
    private Map<String, String> getQtsxDeclareMap(boolean isView) {
        // Starts from the stored subtotals of the summary record, passing whether the status is
        // EDIT to the query. Keys take the form rdesd_fzz_hz_info#1#qtsx<field>xj, for example
        // rdesd_fzz_hz_info#1#qtsxabcxj for field abc.
        String focusPage = getPageCache().get(FOCUS_PAGE);
        String operationStatus = getPageCache().get("OperationStatus");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        Map<String, String> result = new HashMap<>(8);
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgId, skssqq, skssqz, OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus));
        DynamicObject hzInfo = hzTable.left;
        if (hzInfo != null) {
            for (String filed : FzzConst.QTSX_FILEDS) {
                String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                BigDecimal qtsx = hzInfo.getBigDecimal("qtsx" + filed + "xj");
                result.put(key, qtsx.toString());
            }
        }
        // In VIEW status, or when isView is asked for, the stored values are the answer.
        if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus) || isView) {
            return result;
        }
        String declareUpdateMapStr = getPageCache().get("QTSX_DeclareUpdateMap");
        // Otherwise the stored values are dropped and the result starts again from the
        // carried-over declaration edits, or from an empty map. forWardStep writes those edits
        // before leaving step five so they survive here.
        result =  StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) : (Map<String, String>) SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
        // Away from step five no declaration page is open, so the carried edits are returned as
        // they are.
        if (!"5".equalsIgnoreCase(focusPage)) {
            return result;
        }
        // on step five the open declaration page holds the latest values
        String pageId = getPageCache().get("declarepageid");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView childView = this.getView().getView(pageId);
            // When the child view no longer exists, the root page cache is read instead.
            IPageCache pageCache = childView == null ? getPageCache() : childView.getPageCache();
            Map<String, String> cache = TreeUtils.getCache(pageCache, "updata_cellid", Map.class) == null ? new HashMap<>(8) : TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
            Map<String, String> allDate;
            // Edited cells, shown by a non-empty updata_cellid, send the read to
            // updata_cellid_save. Without edits the cached full declaration response is used, and
            // without that the carried edits are returned.
            if (MapUtils.isNotEmpty(cache)) {
                allDate = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class) == null ? new HashMap<>(8) : TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
            } else {
                DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
                if (responseModel == null) {
                    return result;
                }
                allDate = responseModel.getData();
            }
            if (MapUtils.isNotEmpty(allDate)) {
                for (String filed : FzzConst.ALL_ENTITY_FILEDS) {
                    String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                    // Only keys of ALL_ENTITY_FILEDS that hold a value overwrite the result, and a
                    // missing or null value keeps the earlier entry.
                    if (allDate.get(key) != null && allDate.containsKey(key)) {
                        result.put(key, allDate.get(key));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Saves the edit session. It checks for projects, the draft status and the draft number, saves
     * step one, copies the temporary data into the saved entities, creates or touches the draft,
     * applies the declaration edits to the saved summary rows, switches to VIEW and reopens the
     * current step.
     */
    private void saveDeclare(String orgId, Date startDate, Date endDate) {
        try{
            long time = System.currentTimeMillis();
            List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(Long.parseLong(orgId)), startDate, endDate, "jjkc");
            if (yfmxList.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u7814\u53d1\u9879\u76ee\u4fe1\u606f\u4e3a\u7a7a\uff0c\u65e0\u9700\u7f16\u5236\u8f85\u52a9\u8d26\u3002", "FzzEditPlugin_40", "taxc-rdesd", new Object[0]));
                return;
            }
            // a submitted or audited draft, or one with another bill number, may not be saved
            DynamicObject declareMain = queryRraft(orgId, startDate, endDate);
            // Only an absent draft or one whose billstatus is A may be saved.
            if (declareMain != null && !"A".equalsIgnoreCase(declareMain.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u7533\u62a5\u8868\u5df2\u7ecf\u63d0\u4ea4\u6216\u5df2\u5ba1\u6838,\u4e0d\u5141\u8bb8\u4fee\u6539\u4fdd\u5b58\u3002", "FzzEditPlugin_41", "taxc-rdesd", new Object[0]));
                return;
            }
            String draftNo = (String)this.getModel().getValue("draftnumber");
            // A form number that differs from the stored draft of the same organization and period
            // is refused as a duplicate. An empty form number skips this check.
            if  (declareMain != null && StringUtils.isNotEmpty(draftNo) && !draftNo.equals(declareMain.getString("billno"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u5bf9\u5e94\u6240\u5c5e\u671f\u7684\u62a5\u8868\u5df2\u751f\u6210,\u4e0d\u5141\u8bb8\u91cd\u590d\u751f\u6210\u3002","FzzEditPlugin_42",
                        "taxc-rdesd",new Object[0]));
                return;
            }
            FzzEditUtils.saveStepOne(Long.parseLong(orgId), startDate, endDate, "jjkc", "rdesd_fzz_xm");
            // false copies the temporary entities into the saved ones, the reverse of
            // genTpDataWhenEdit.
            copyStepsData(Long.parseLong(orgId), startDate, endDate,false);
            saveOrUpdateRraft(orgId, startDate, endDate, draftNo);
            // The summary entities are matched on organization and the exact start and end dates.
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgId)).and(new QFilter("skssqq", "=", startDate))
                    .and(new QFilter("skssqz", "=", endDate));
            DynamicObject infoDyo = BusinessDataServiceHelper.loadSingle("rdesd_fzz_hz_info", MetadataUtil.getAllFieldString("rdesd_fzz_hz_info"), new QFilter[]{qFilter});
            List<DynamicObject> hzEntityList = Arrays.asList(BusinessDataServiceHelper.load("rdesd_fzz_hz_entity", MetadataUtil.getAllFieldString("rdesd_fzz_hz_entity"), new QFilter[]{qFilter}));
            List<DynamicObject> zcEntityList = Arrays.asList(BusinessDataServiceHelper.load("rdesd_fzz_zc", MetadataUtil.getAllFieldString("rdesd_fzz_zc"), new QFilter[]{qFilter}));
            // apply the edits made on the declaration page
            Map<String, String> qtsxUpdateMap = getQtsxDeclareMap(false);
            // The edits are read with isView false, so they include what is still open on step
            // five.
            FzzEditUtils.adjustByEditMap(qtsxUpdateMap, infoDyo, hzEntityList, zcEntityList);
            logger.info("\u4fdd\u5b58\u6570\u636e\u8017\u65f6:" + (System.currentTimeMillis() - time));
            // VIEW is set before the step reopens. Because a draft now exists, showInnerTbPage
            // keeps VIEW and prepares no temporary data.
            getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
            String focusPage = getPageCache().get(FOCUS_PAGE);
            showInnerTbPage(focusPage, orgId);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f","FzzEditPlugin_43",
                    "taxc-rdesd",new Object[0]));
            OperatorDialogUtils.operateDialog("hnte_fzzhz","rdesd_fzz_create",ResManager.loadKDString("\u4fdd\u5b58","FzzEditPlugin_64",
                    "taxc-rdesd",new Object[0]),String.format(ResManager.loadKDString("\u7f16\u53f7%1$s\u4fdd\u5b58\u6210\u529f\u3002","FzzEditPlugin_65",
                    "taxc-rdesd",new Object[0]),getModel().getDataEntity().getString("draftnumber")));

        } catch (Exception e) {
            // Business exceptions go on to the framework. Any other exception is logged with its
            // stack trace and shown as a generic localized failure.
            if (e instanceof KDBizException) {
                throw e;
            }
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("\u4fdd\u5b58\u6570\u636e\u51fa\u73b0\u5f02\u5e38:" + exceptionStackTraceMessage);
            this.getView().showErrorNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25", "FzzEditPlugin_44", "taxc-rdesd", new Object[0]));
        }

    }

    /**
     * Draft main record of the organization for the period.
     * @param orgId organization id
     * @param startDate period start
     * @param endDate period end
     * @return the draft, or null
     */
    public DynamicObject queryRraft(String orgId, Date startDate,Date endDate) {
        // Returns null when organization or either date is missing. The dates are formatted to
        // yyyy-MM-dd and parsed back, so only the calendar day takes part in the match.
        if (orgId == null  || startDate == null || endDate == null) {
            return null;
        }
        String formatStartDate = DateUtils.format(startDate,"yyyy-MM-dd");
        String formatEndDate = DateUtils.format(endDate,"yyyy-MM-dd");
        QFilter qFilter = new QFilter("taxorg", "=", Long.parseLong(orgId)).and(new QFilter("startdate", "=",  DateUtils.stringToDate2(formatStartDate))).and(new QFilter("enddate", "=", DateUtils.stringToDate2(formatEndDate)));
        // Returns a query row for reading. Callers use its billno and billstatus.
        return QueryServiceHelper.queryOne("rdesd_draft_main", "id,billno,startdate,enddate,version,billstatus,taxorg", new QFilter[]{qFilter});
    }

    /**
     * Creates the draft main record or updates its modify info.
     * @param orgId organization id
     * @param startDate period start
     * @param endDate period end
     * @param billNo   draft number
     */
    public static void saveOrUpdateRraft(String orgId, Date startDate, Date endDate, String billNo) {
        // Finds the draft by bill number only. A new record gets the number, the period, a version
        // chosen as in initArg (12-31 gives hsqj, otherwise dsyj), status A and the organization.
        // Both paths stamp the modify time and the current user, then save.
        DynamicObject draftMain = BusinessDataServiceHelper.loadSingle("rdesd_draft_main",
                "id,taxorg,billno,startdate,enddate,version,billstatus,modifytime,modifier",
                new QFilter[]{new QFilter("billNo", "=", billNo)});
        if (draftMain == null) {
            draftMain = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_draft_main"));
            String version = DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
            draftMain.set("billno", billNo);
            draftMain.set("startdate", startDate);
            draftMain.set("enddate", endDate);
            draftMain.set("version", version);
            draftMain.set("billstatus", "A");
            draftMain.set("taxorg",orgId);
        }
        draftMain.set("modifytime",new Date());
        draftMain.set("modifier",RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{draftMain});
    }

    /**
     * Switches the pages to edit status.
     */
    private void edit(String orgId, String focusPage) {
        // Clearing is_gen_tp makes genTpDataWhenEdit copy the saved data into the temporary
        // entities again on the next show, or recalculate when there is no draft. Earlier
        // temporary edits are overwritten.
        getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        getPageCache().remove("is_gen_tp");
        getPageCache().remove("QTSX_DeclareUpdateMap");
        showInnerTbPage(focusPage, orgId);
        OperatorDialogUtils.operateDialog("hnte_fzzhz","rdesd_fzz_create",ResManager.loadKDString("\u7f16\u8f91","FzzEditPlugin_62",
                "taxc-rdesd",new Object[0]),String.format(ResManager.loadKDString("\u7f16\u53f7%1$s,\u6b63\u5728\u7f16\u8f91\u4e2d","FzzEditPlugin_63",
                "taxc-rdesd",new Object[0]),getModel().getDataEntity().getString("draftnumber")));
    }

    /**
     * Leaves edit status, asking first when there are unsaved changes.
     */
    private void cancelEdit() {
        // With no unsaved changes, edit status ends directly. Otherwise the renamed Yes button of
        // the confirm leads to confirmCancelEdit.
        if (hasUpdateDataNotSave()) {
            String mainDesc = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\u7f16\u8f91\uff1f\r\n\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "FzzEditPlugin_45", "taxc-rdesd", new Object[0]);
            String leftDesc = ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "FzzEditPlugin_46", "taxc-rdesd", new Object[0]);
            String rightDesc = ResManager.loadKDString("\u9000\u51fa\u7f16\u8f91", "FzzEditPlugin_47", "taxc-rdesd", new Object[0]);
            showConfirm(CANCEL_EDIT, mainDesc, leftDesc, rightDesc);
        } else {
            confirmCancelEdit();
        }
    }

    /**
     * With no saved draft there is nothing to view, so the form closes. Otherwise carried edits
     * are dropped and the current step reopens in VIEW, and the next edit operation prepares the
     * temporary data again.
     */
    private void confirmCancelEdit() {
        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString(ID);
        String focusPage = getPageCache().get(FOCUS_PAGE);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        DynamicObject raft = queryRraft(orgId, startDate, endDate);
        if (raft == null) {
            this.getView().close();
            return;
        }

        getPageCache().remove("QTSX_DeclareUpdateMap");
        getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
        showInnerTbPage(focusPage, orgId);
    }

    /**
     * Renames the buttons: No shows leftDesc and Yes shows rightDesc. confirmCallBack acts only on
     * Yes, so the right-hand button is the one that continues.
     */
    private void showConfirm(String listenerKey, String mainDesc, String leftDesc, String rightDesc) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(listenerKey, this);
        Map<Integer, String> btnNameMaps = new HashMap(8);
        btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }


    /**
     * Goes back to an earlier step.
     */
    private void forWardStep(String orgId, String focusPage, String targetPage) {
        // keep the edits of the declaration page before leaving step five
        if (OperationStatus.EDIT.name().equalsIgnoreCase(getPageCache().get("OperationStatus"))&&"5".equalsIgnoreCase(focusPage)) {
            // Edits are carried over only when the step-five child view exists and is the
            // declaration form.
            String pageId = getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageId);
            if (pageId != null && childView != null) {
                if (BDTAXR_DECLARE_NEW.equalsIgnoreCase(childView.getEntityId())) {
                    // Serialized with isView false, that is the current values. getQtsxDeclareMap
                    // later starts from this key in EDIT status.
                    getPageCache().put("QTSX_DeclareUpdateMap",SerializationUtils.toJsonString(getQtsxDeclareMap(false)));
                    getPageCache().saveChanges();
                }
            }
        }
        showInnerTbPage(targetPage, orgId);
    }

    /**
     * Goes on to a later step, checking the step-two data in edit status.
     */
    private void nextStep(String orgId, Date startDate, Date endDate, String targetPage) {
        // Opens a later step. In VIEW status the step opens without any check.
        String operationStatus = getPageCache().get("OperationStatus");
        boolean isTp = OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus);
        if (isTp) {
            List<DynamicObject> yfMxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(Long.parseLong(orgId)), startDate, endDate, "jjkc");
            if (yfMxList.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u7814\u53d1\u9879\u76ee\u4fe1\u606f\u4e3a\u7a7a\uff0c\u65e0\u9700\u7f16\u5236\u8f85\u52a9\u8d26\u3002", "FzzEditPlugin_40", "taxc-rdesd", new Object[0]));
                return;
            }
            // Moving to step 3 runs three checks in order: repeated rows, nothing to allocate and
            // oversized amounts.
            if ("3".equals(targetPage)) {
                QFilter repeatMainFilter = new QFilter("taxorg","=",Long.parseLong(orgId)).and("skssqq","=",startDate)
                        .and("skssqz","=",endDate).and("gjrepeatstatus", "=", "1");
                // A gjrepeatstatus of 1 on a temporary row for this organization and period blocks
                // step 3 with an OK-only notice.
                boolean existsRepeat = QueryServiceHelper.exists("rdesd_fzzmx_wft_tp", repeatMainFilter.toArray());
                if (existsRepeat) {
                    String mainDesc = ResManager.loadKDString("\u5b58\u5728\u6570\u636e\u91cd\u590d\uff0c\u65e0\u6cd5\u8fdb\u5165\u4e0b\u4e00\u6b65\uff0c\u8bf7\u8c03\u6574\u8d39\u7528\u5f52\u96c6\u89c4\u5219\u3002","FzzEditPlugin_48", "taxc-rdesd", new Object[0]);
                    this.getView().showConfirm(mainDesc, MessageBoxOptions.OK, ConfirmTypes.Save, null);
                    return;
                }
                // nothing to allocate: steps three and four stay empty
                if (!queryNeedFtFzzmxWft(Long.parseLong(orgId), startDate, endDate)) {
                    String mainDesc = ResManager.loadKDString("\u7b2c\u4e8c\u6b65\u672a\u5b58\u5728\u9700\u8981\u8fdb\u884c\u5206\u644a\u7684\u6570\u636e\uff0c\u6545\u7b2c\u4e09\u6b65\u3001\u7b2c\u56db\u6b65\u6682\u65e0\u6570\u636e\u3002","FzzEditPlugin_49", "taxc-rdesd", new Object[0]);
                    // The OK answer arrives as callback next, which opens step 3 anyway.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("next", this);
                    this.getView().showConfirm(mainDesc, MessageBoxOptions.OK, ConfirmTypes.Save, confirmCallBacks);
                    return;
                }
                // Any temporary row with a debit or credit amount of 9999999999999.99 or more
                // blocks step 3.
                QFilter moreFilter = new QFilter("debitlocalcurrency", ">=", new BigDecimal("9999999999999.99"))
                        .or(new QFilter("creditlocalcurrency", ">=", new BigDecimal("9999999999999.99")));
                boolean existsmore = QueryServiceHelper.exists("rdesd_fzzmx_wft_tp", moreFilter.toArray());
                if (existsmore) {
                    String mainDesc = ResManager.loadKDString("\u5b58\u5728\u201c\u501f\u65b9\u91d1\u989d\u201d\u6216\u201c\u8d37\u65b9\u91d1\u989d\u201d\u6570\u503c\u8fc7\u5927\u7684\u6570\u636e\uff0c\u65e0\u6cd5\u8fdb\u5165\u4e0b\u4e00\u6b65\uff0c\u8bf7\u8c03\u6574\u8d39\u7528\u5f52\u96c6\u89c4\u5219\u3002","FzzEditPlugin_55",
                            "taxc-rdesd",new Object[0]);
                    this.getView().showConfirm(mainDesc, MessageBoxOptions.OK, ConfirmTypes.Save, null);
                    return;
                }
            }
        }

        showInnerTbPage(targetPage, orgId);
    }

    /**
     * Whether step two has rows that still need an R&D project to be allocated.
     */
    private boolean queryNeedFtFzzmxWft(Long orgId, Date startDate, Date endDate) {
        // The three filters are combined with AND. It is true when a temporary row of this
        // organization and period has withinallocate 1 and baseproject 0, that is, no project set.
        QFilter mainFilter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        QFilter withinallocateQ = new QFilter("withinallocate", "=", "1");
        QFilter baseprojectQ = new QFilter("baseproject", "=", 0L);
        return QueryServiceHelper.exists("rdesd_fzzmx_wft_tp", new QFilter[]{mainFilter,withinallocateQ,baseprojectQ});
    }

    /**
     * Needs all three params. When any is missing the header stays empty, and afterCreateNewData
     * opens no step. Dates must be in yyyy-MM-dd form, and the version follows the end date's
     * suffix as in initArg.
     */
    private void loadFromHyperLink(Map<String, Object> customParams) {
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        if (StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz) || StringUtils.isEmpty(orgId)) {
            return;
        }
        String version = skssqz.endsWith("12-31") ? "hsqj" : "dsyj";
        getModel().setValue("orgid",Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        getModel().setValue("skssqq", DateUtils.stringToDate2(skssqq, "yyyy-MM-dd"));
        getModel().setValue("skssqz", DateUtils.stringToDate2(skssqz, "yyyy-MM-dd"));
        getModel().setValue("version", version);
        getPageCache().put("orgid",orgId);
        setDraftNo(startDate,endDate,Long.parseLong(orgId));
    }

    /**
     * Checks organization, tax period and version.
     */
    private boolean checkArg() {
        // Checks organization, start, end, version and then how the period fits, in that order.
        // Each failure shows its own error and returns false.
        if (getModel().getValue("orgid") == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u7a0e\u52a1\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FzzEditPlugin_50", "taxc-rdesd", new Object[0]));
            return false;
        }
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (startDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u6240\u5c5e\u7a0e\u671f\u8d77\u4e0d\u5b58\u5728", "FzzEditPlugin_51", "taxc-rdesd", new Object[0]));
            return false;
        }
        if (endDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u6240\u5c5e\u7a0e\u671f\u6b62\u4e0d\u5b58\u5728", "FzzEditPlugin_52", "taxc-rdesd", new Object[0]));
            return false;
        }
        if (getModel().getValue("version") == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u7248\u672c\u4e0d\u5b58\u5728", "FzzEditPlugin_53", "taxc-rdesd", new Object[0]));
            return false;
        }
        String version = (String) getModel().getValue("version");
        boolean suitable = false;
        // period must start on January 1st and end on September 30th (dsyj) or December 31st (hsqj) of the same year
        if (DateUtils.format(startDate, "yyyy").equalsIgnoreCase(DateUtils.format(endDate, "yyyy"))) {
            if ("01-01".equalsIgnoreCase(DateUtils.format(startDate, "MM-dd"))) {
                if ("09-30".equalsIgnoreCase(DateUtils.format(endDate, "MM-dd")) && "dsyj".equalsIgnoreCase(version)) {

                    suitable = true;

                } else if ("12-31".equalsIgnoreCase(DateUtils.format(endDate, "MM-dd")) && "hsqj".equalsIgnoreCase(version)) {

                    suitable = true;

                }
            }
        }
        // Example: 2023-01-01 to 2023-12-31 passes with hsqj and fails with dsyj.
        if (!suitable) {
            getView().showErrorNotification(ResManager.loadKDString("\u7a0e\u6b3e\u6240\u5c5e\u671f\u8d77\u3001\u7a0e\u6b3e\u6240\u5c5e\u671f\u6b62\u4e0d\u6ee1\u8db3\u62a5\u8868\u671f\u9650\u8981\u6c42\uff0c\u8bf7\u4fee\u6539\u3002", "FzzEditPlugin_54", "taxc-rdesd", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Opens a step in the content tab. It validates the header, records the focused step, checks
     * the organization license, picks the status and prepares temporary data in EDIT. It then
     * builds the step form, highlights the step, sets the buttons and shows the form.
     */
    public void showInnerTbPage(String focuspage, String orgId) {
        if (!checkArg()) {
            return;
        }
        // The focus is stored before the license check, so a failed license still moves
        // FOCUS_PAGE.
        getPageCache().put(FOCUS_PAGE, focuspage);
        try {
            if (!ObjectUtils.isEmpty(orgId)) {
                RdesdLicenseCheckBusinessImpl.orgLicenseCheck(Long.parseLong(orgId), "rdesd");
            }
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            FzzEditUtils.setBtnVisible(this.getView(), "", OperationStatus.VIEW, "");
            return ;
        }
        DynamicObject raft = queryRraft(orgId, (Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
        String draftNo = raft == null ? null : raft.getString("billno");
        String billStatus = raft == null ? null : raft.getString("billstatus");
        // without a saved draft the pages open in edit status
        if (StringUtils.isEmpty(draftNo)) {
            getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        } else {
            // With a draft, an existing status is kept, so EDIT survives step changes. Only an
            // empty status defaults to VIEW.
            String operationStatus = getPageCache().get("OperationStatus");
            if (StringUtils.isEmpty(operationStatus)) {
                getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
            }
        }
        String status = getPageCache().get("OperationStatus");
        if (OperationStatus.EDIT.name().equalsIgnoreCase(status)) {
            String skssqq = DateUtils.format(((Date) getModel().getValue("skssqq")), "yyyy-MM-dd");
            String skssqz = DateUtils.format(((Date) getModel().getValue("skssqz")), "yyyy-MM-dd");
            // Temporary data is prepared before the form opens, so the step reads rows for the
            // current header.
            genTpDataWhenEdit(orgId, skssqq, skssqz, this.getView(), getPageCache());
        }
        // valueOf receives EDIT or VIEW, because the branch above always leaves one of the two in
        // the cache.
        OperationStatus operationStatus = OperationStatus.valueOf(status);
        FormShowParameter param = createShowParameter(focuspage, operationStatus);

        if (param == null) {
            return;
        }
        Map<String, Object> customParams = createCustomParams(focuspage, orgId);
        boolean readonly = false;
        // Always false here. Editability reaches the step form through the OperationStatus param
        // and the show parameter status.
        customParams.put(READ_ONLY, readonly);
        customParams.put("OperationStatus", status);
        getPageCache().put(NEED_REFRESH, "true");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // Highlights the focused step indicator, and setBtnVisible shows the toolbar buttons that
        // fit the step, status and bill status.
        FzzEditUtils.lightenForStatus(DECLARE_PAGE_MAP, focuspage, focuspage, this.getView(), getPageCache());
        FzzEditUtils.setBtnVisible(this.getView(), focuspage, operationStatus, billStatus);
        this.getView().showForm(param);
    }

    /**
     * Prepares the temporary step data once per organization and period when editing:
     * copies it from the saved draft, or recalculates when there is none.
     */
    public void genTpDataWhenEdit(String orgIdStr, String skssqq, String skssqz, IFormView view, IPageCache rootPageCache) {
        // is_gen_tp is a JSON map keyed orgId#start#end#is_gen_tp, for example
        // 100#2023-01-01#2023-12-31#is_gen_tp. Once it holds Y, later shows skip preparation, so
        // temporary edits survive step changes. The key is marked Y even when recalculation found
        // no projects.
        Map<String, String> isGenTpMap = StringUtils.isEmpty(rootPageCache.get("is_gen_tp")) ? new HashMap<>(8) : (Map<String, String>) SerializationUtils.fromJsonString(rootPageCache.get("is_gen_tp"), Map.class);
        String key = new StringBuilder().append(orgIdStr).append("#").append(skssqq).append("#").append(skssqz).append("#").append("is_gen_tp").toString();
        if (Y.equalsIgnoreCase(isGenTpMap.get(key))) {
            return;
        }
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        DynamicObject draft = queryRraft(orgIdStr, startDate, endDate);
        // An existing draft is copied into the temporary entities. Otherwise recalStepsData resets
        // the cached step state and checks for projects.
        if (draft != null) {
            copyStepsData(Long.parseLong(orgIdStr), startDate, endDate, true);
        } else {
            recalStepsData(orgIdStr, skssqq, skssqz, view, rootPageCache);
        }
        isGenTpMap.put(key,Y);
        rootPageCache.put("is_gen_tp", SerializationUtils.toJsonString(isGenTpMap));
        rootPageCache.saveChanges();
    }

    /**
     * Copies the step data between the saved and the temporary entities.
     *
     * @param isTp true copies saved data into the temporary entities, false the other way
     */
    public void copyStepsData(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // Six entity pairs in a fixed order. Both directions use the same pairs, so each saved
        // entity has exactly one temporary twin.
        if (isTp) {
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzzmx_wft", "rdesd_fzzmx_wft_tp");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_ftbl", "rdesd_fzz_ftbl_tp");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzzmx_yft", "rdesd_fzzmx_yft_tp");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_fthz", "rdesd_fzz_fthz_tp");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_hz_info", "rdesd_fzz_hz_info_tp");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_zc", "rdesd_fzz_zc_tp");

        } else {
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzzmx_wft_tp", "rdesd_fzzmx_wft");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_ftbl_tp", "rdesd_fzz_ftbl");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzzmx_yft_tp", "rdesd_fzzmx_yft");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_fthz_tp", "rdesd_fzz_fthz");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_hz_info_tp", "rdesd_fzz_hz_info");
            FzzEditUtils.copyData(orgId, startDate, endDate, "rdesd_fzz_zc_tp", "rdesd_fzz_zc");
        }
    }

    /**
     * The dates use the DateUtils default format. rootPageId lets the step forms reach this page
     * and its cache, and totalsteps is the size of the step map.
     */
    private Map<String, Object> createCustomParams(String focuspage, String orgId) {
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("orgid", orgId);
        customParams.put("skssqq", DateUtils.format((Date) getModel().getValue("skssqq")));
        customParams.put("skssqz", DateUtils.format((Date) getModel().getValue("skssqz")));
        customParams.put("version", getModel().getValue("version"));
        customParams.put("rootPageId", this.getView().getPageId());
        customParams.put("totalsteps", DECLARE_PAGE_MAP.size());
        customParams.put(FOCUS_PAGE, focuspage);
        return customParams;
    }


    /**
     * Form and Bill types get the operation status, while BillList opens through bos_list without
     * it. A show type that matches none of the three returns null, and showInnerTbPage then stops.
     */
    private FormShowParameter createShowParameter(String focusPage, OperationStatus operationStatus) {
        DeclarePageType declarePageType = DECLARE_PAGE_MAP.get(focusPage);
        String entity = declarePageType.getEntity();
        switch (declarePageType.getShowType()) {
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
                // List steps open through bos_list with the step entity as the bill form.
                listShowParameter.setBillFormId(entity);
                listShowParameter.setFormId("bos_list");
                return listShowParameter;
        }
        return null;
    }

    /**
     * Edit lock on the draft main record.
     */
    @Override
    protected MutexLockData getMutexLockData() {
        // Locks the rdesd_draft_main record whose id is found from the form's draft number, under
        // the edit operation. An empty set and a set holding cancel_edit and save are passed as
        // the last two arguments.
        String dataObjectId = DraftMainBusiness.getDataIdByBillNo(this.getModel().getValue("draftnumber").toString()).toString();
        return new MutexLockData(dataObjectId, "rdesd_draft_main", "edit", new HashSet<>(0), Sets.newHashSet("cancel_edit", "save"));
    }
}
