/*
 * Drives the multi-step editing of the year-based auxiliary ledger for the "hnte_fzzhz" template.
 * It gates the edit/next operations and the "status2" click with a license check, depending on
 * whether queryRraft finds a declaration record for the chosen org and period. It lets the user
 * flip the bkjjkc flag on rows selected in step two. On save it validates the period's project
 * list and the record's status, copies every staging table into its formal table and creates the
 * report data. The page cache carries the shared state between calls: "focuspage", "step2_pageId",
 * "OperationStatus" and the "updatemap_step2_change" flag.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.common.entity.MutexLockData;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.formplugin.basedeclare.AbstractMultiStepDeclarePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Supplies the inherited multi-step flow with its page map, main entity, template type,
 * staging/formal table pairs and lock data, and overrides the save and recalculation hooks.
 */
public class HighTechFzzDeclareMultiPlugin extends AbstractMultiStepDeclarePlugin {

    private static final Log logger = LogFactory.getLog(HighTechFzzDeclareMultiPlugin.class);

    /**
     * Field compared against the form's draftnumber to detect a second declaration for the same
     * org and period.
     */
    private static final String BILLNO = "billno";

    /**
     * Only Donothing operations are inspected. "edit" is cancelled when a record already exists
     * and the license check fails. "next" is cancelled when no record exists yet and the license
     * check fails. Any other key passes untouched.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof Donothing)) {
            return;
        }
        String operateKey = ((Donothing) source).getOperateKey();
        // A missing org is passed on as 0 rather than null, so queryRraft is still called.
        long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject)getModel().getValue("orgid")).getLong("id");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (operateKey.equals("edit")) {
            // Because of short-circuit evaluation, particularityLicenseCheck runs only when a
            // record exists, so an org with no record never reaches the license check here.
            if (queryRraft(orgId, startDate, endDate) != null && !RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(getView())) {
                args.setCancel(true);
                return;
            }
        } else if (operateKey.equals("next")) {
            if (queryRraft(orgId, startDate, endDate) == null && !RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(getView())) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The source is cast to Control without a type check, so every click routed here must come
        // from a Control.
        String key = ((Control) evt.getSource()).getKey();
        if ("status2".equals(key)) {
            long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject)getModel().getValue("orgid")).getLong("id");
            Date startDate = (Date) getModel().getValue("skssqq");
            Date endDate = (Date) getModel().getValue("skssqz");
            // Same rule as the "next" operation: the license check runs only when no record exists
            // for the org and period.
            if (queryRraft(orgId, startDate, endDate) == null && !RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(getView())) {
                evt.setCancel(true);
                return;
            }
        }
        // The parent handler runs for every other key and for a "status2" click that was not
        // cancelled.
        super.beforeClick(evt);
    }

    @Override
    public Map<String, DeclarePageType> getDeclarePageMap() {
        // Keys are page numbers as strings, the same form stored under "focuspage" (bkjjkc
        // compares it with "2").
        HashMap<String, DeclarePageType> pageMap = new HashMap<>();
        pageMap.put("1" , DeclarePageType.RDESD_GXFZZBZ_PAGE1);
        pageMap.put("2" , DeclarePageType.RDESD_GXFZZBZ_PAGE2);
        pageMap.put("3" , DeclarePageType.RDESD_GXFZZBZ_PAGE3);
        pageMap.put("4" , DeclarePageType.RDESD_GXFZZBZ_PAGE4);
        pageMap.put("5" , DeclarePageType.RDESD_GXFZZBZ_PAGE5);
        return pageMap;
    }

    @Override
    public String getMainEntityName() {
        return "rdesd_fzz_gx_main";
    }

    /**
     * 是否加计扣除
     */
    @Override
    public void bkjjkc(String type) {
        // Reads the same org, start and end values as the operation guards. If any of them is
        // missing, the method returns with no message.
        long orgId = getModel().getValue("orgid") == null ? 0 : ((DynamicObject)getModel().getValue("orgid")).getLong("id");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        if (orgId == 0 || startDate == null || endDate == null) {
            return;
        }
        try {
            // An org without the "rdesd" license gets the exception's message as an error
            // notification, and nothing is changed.
            RdesdLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "rdesd");
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        }

        // Only "bkjjkc_yes", in any letter case, means true; any other type, null included, sets
        // the flag to false.
        boolean bkjjkcResult = "bkjjkc_yes".equalsIgnoreCase(type) ;
        String focusPage = getPageCache().get("focuspage");
        // The flag can only be changed while step two is the focused page.
        if (!"2".equalsIgnoreCase(focusPage)) {
            return;
        }
        String pageId = getPageCache().get("step2_pageId");
        IFormView stepTwoView = getView().getView(pageId);
        String operationStatus = getPageCache().get("OperationStatus");
        // Edits are allowed only in edit status. saveDeclare switches the status to VIEW, so after
        // a save this method does nothing until editing resumes.
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        if (!isTp) {
            return;
        }
        // 获取选中的行
        String billliStapName = FzzEditUtils.getBillliStap(isTp, stepTwoView.getPageCache());
        // The list control key comes from FzzEditUtils.getBillliStap, given the edit flag and the
        // step-two page cache.
        BillList billlist = (BillList)stepTwoView.getControl(billliStapName);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)){
            getView().showTipNotification(ResManager.loadKDString("没有选中行。", "HighTechFzzDeclareMultiPlugin_11", "taxc-rdesd",new Object[0]));
            return;
        }
        // Primary keys are collected into a set, so a row selected twice is handled once.
        Set<Object> selectRowIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());

        // 更新不可以加计扣除标记，并回写不归集分摊中的状态
        QFilter filter = new QFilter("id", "in", selectRowIds);
        // A light read-only query decides which rows really change before anything is loaded for
        // update. Example: three rows are selected, two already hold true and the type is
        // "bkjjkc_yes"; only one id reaches updateIds.
        DynamicObjectCollection query = QueryServiceHelper.query("rdesd_fzzmx_gx_wft_tp","id,bkjjkc", filter.toArray());
        List<Long> updateIds = new ArrayList<>(8);
        for (DynamicObject rowObj :query) {
            // 添加 比较是否需要修改不可高新认定
            Boolean bkjjkc = rowObj.getBoolean("bkjjkc");
            if (bkjjkc.compareTo(bkjjkcResult) != 0) {
                updateIds.add(rowObj.getLong("id") );
            }

        }
        // When every selected row already holds the target value, the user gets a tip and nothing
        // is saved or refreshed.
        if (CollectionUtils.isEmpty(updateIds)){
            getView().showTipNotification(ResManager.loadKDString("没有数据需要修改。", "HighTechFzzDeclareMultiPlugin_12", "taxc-rdesd",new Object[0]));
            return;
        }
        QFilter updateFilter = new QFilter("id", "in", updateIds);
        // The full load includes withinallocate and baseproject because the allocation status
        // below is derived from them.
        DynamicObject[] wftList = BusinessDataServiceHelper.load("rdesd_fzzmx_gx_wft_tp",
                "id,bkjjkc,baseproject,allocatestatus,withinallocate",updateFilter.toArray());
        for (DynamicObject dyo : wftList) {
            dyo.set("bkjjkc", bkjjkcResult);
            // The flag is set first, so getAllocateStatus sees the new value. This keeps
            // allocatestatus consistent with bkjjkc on every saved row.
            String allocateStatus = FzzEditUtils.getAllocateStatus(dyo.getString("withinallocate"), dyo.get("baseproject"), dyo.getBoolean("bkjjkc"));
            dyo.set("allocatestatus", allocateStatus);
        }
        SaveServiceHelper.update(wftList);
        // 修改后，需要进行数据计算。
        getPageCache().put("updatemap_step2_change", "Y");
        // The list, the step-two view's own refresh operation and the form action push the new
        // values to the client in that order.
        billlist.refresh();
        stepTwoView.invokeOperation("refresh");
        // 发送更新事件，以便加载插件对界面进行数据更新
        getView().sendFormAction(stepTwoView);
        getView().showSuccessNotification(ResManager.loadKDString("不可高新认定修改成功。", "HighTechFzzDeclareMultiPlugin_13", "taxc-rdesd",new Object[0]));
        // 添加日志记录
        String draftnumber = getModel().getDataEntity().getString("draftnumber");
        String opration = bkjjkcResult ? ResManager.loadKDString("是","HighTechFzzDeclareMultiPlugin_23","taxc-rdesd",new Object[0]) : ResManager.loadKDString("否","HighTechFzzDeclareMultiPlugin_24","taxc-rdesd",new Object[0]);
        OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create_gx", String.format(ResManager.loadKDString("不可高新认定-%1$s","HighTechFzzDeclareMultiPlugin_26","taxc-rdesd",new Object[0]), opration), String.format(ResManager.loadKDString("编号%1$s,不可加计扣除%2$s修改成功。","HighTechFzzDeclareMultiPlugin_25","taxc-rdesd",new Object[0]), draftnumber, opration));
    }

    @Override
    public String getTemplateType() {
        return "hnte_fzzhz";
    }

    @Override
    public boolean hasUpdateDataNotSave() {
        // True only while the "Y" flag written by bkjjkc is present; nothing in this class clears
        // it.
        return "Y".equalsIgnoreCase(getPageCache().get("updatemap_step2_change"));
    }

    @Override
    public void saveDeclare(String orgIdStr, Date startDate, Date endDate) {
        try {
            long orgId = Long.parseLong(orgIdStr);
            List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(Long.parseLong(orgIdStr)),
                    startDate, endDate,true, true, "gqrd");
            // Without valid project rows for the period, nothing is written.
            if (yfmxList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("研发项目信息为空，无需编制辅助账。", "HighTechFzzDeclareMultiPlugin_14", "taxc-rdesd", new Object[0]));
                return;
            }

            DynamicObject declareMain = queryRraft(orgId, startDate, endDate);
            // Only a record whose billstatus is "A" may be saved again; any other status blocks
            // the save.
            if (declareMain != null && !"A".equalsIgnoreCase(declareMain.getString("billstatus"))) {
                getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存。", "HighTechFzzDeclareMultiPlugin_15", "taxc-rdesd", new Object[0]));
                return ;
            }
            String draftNo = (String) getModel().getValue("draftnumber");
            // An existing record whose bill number differs from the form's draftnumber means the
            // period already has another declaration. An empty draftnumber skips this check.
            if (declareMain != null && StringUtils.isNotEmpty(draftNo) && !draftNo.equals(declareMain.getString(BILLNO))) {
                getView().showErrorNotification(ResManager.loadKDString("该组织对应所属期的报表已生成,不允许重复生成。", "HighTechFzzDeclareMultiPlugin_16", "taxc-rdesd", new Object[0]));
                return ;
            }

            FzzEditUtils.saveStepOne(orgId, startDate, endDate, "gqrd", "rdesd_fzz_gx_xm");

            // 将暂存数据复制到正式表
            copyStepsData(Long.parseLong(orgIdStr), startDate, endDate, false);
            saveStepFiveData();
            // 切换为查看状态
            this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());

            // 显示对应的内嵌页面
            String focusPage = getPageCache().get("focuspage");
            // The page that had focus is rebuilt so it shows the saved, view-mode data.
            showInnerTbPage(focusPage, orgIdStr);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "HighTechFzzDeclareMultiPlugin_17", "taxc-rdesd",new Object[0]));
            OperatorDialogUtils.operateDialog("hnte_fzzhz", "rdesd_fzz_create_gx", ResManager.loadKDString("保存", "HighTechFzzDeclareMultiPlugin_20", "taxc-rdesd",new Object[0]), String.format(ResManager.loadKDString("编号%1$s,保存成功", "HighTechFzzDeclareMultiPlugin_21", "taxc-rdesd",new Object[0]), getModel().getDataEntity().getString("draftnumber")));
        } catch (Exception e) {
            // Business exceptions propagate to the framework unchanged. Any other exception is
            // logged with its stack trace and shown only as "save failed".
            if (e instanceof KDBizException) {
                throw e;
            }
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存数据出现异常:"+ exceptionStackTraceMessage);
            getView().showErrorNotification(ResManager.loadKDString("保存失败", "HighTechFzzDeclareMultiPlugin_18", "taxc-rdesd", new Object[0]));
        }
    }

    /**
     * 按期间在暂存表与正式表之间复制各个步骤的数据
     * @param orgId 组织
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param isTp 是否复制到暂存表
     */
    @Override
    public void copyStepsData(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // 第二步数据复制
        String step2Target = isTp ? "rdesd_fzzmx_gx_wft_tp" : "rdesd_fzzmx_gx_wft";
        String step2Source = isTp ? "rdesd_fzzmx_gx_wft" : "rdesd_fzzmx_gx_wft_tp";
        FzzEditUtils.copyData(orgId, startDate, endDate, step2Source, step2Target);

        // 第三步数据复制
        step2Target = isTp ? "rdesd_fzz_gx_ftbl_tp" : "rdesd_fzz_gx_ftbl";
        step2Source = isTp ? "rdesd_fzz_gx_ftbl" : "rdesd_fzz_gx_ftbl_tp";
        FzzEditUtils.copyData(orgId, startDate, endDate, step2Source, step2Target);

        // 第五步数据复制
        //分摊汇总表
        step2Target = isTp ? "rdesd_fzz_gx_fthz_tp" : "rdesd_fzz_gx_fthz";
        step2Source = isTp ? "rdesd_fzz_gx_fthz" : "rdesd_fzz_gx_fthz_tp";
        FzzEditUtils.copyData(orgId, startDate, endDate, step2Source, step2Target);
        // 主表
        step2Target = isTp ? "rdesd_fzz_gx_zc_tp" : "rdesd_fzz_gx_zc";
        step2Source = isTp ? "rdesd_fzz_gx_zc" : "rdesd_fzz_gx_zc_tp";
        FzzEditUtils.copyData(orgId, startDate, endDate, step2Source, step2Target);
        // 研发分摊表
        step2Target = isTp ? "rdesd_fzzmx_gx_yft_tp" : "rdesd_fzzmx_gx_yft";
        step2Source = isTp ? "rdesd_fzzmx_gx_yft" : "rdesd_fzzmx_gx_yft_tp";
        FzzEditUtils.copyData(orgId, startDate, endDate, step2Source, step2Target);
    }

    public void saveStepFiveData() {
        // orgid stays null when no org is set. getHzbParamByEdit then fails in Long.parseLong, and
        // saveDeclare catches the failure.
        String orgid = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString("id");
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");

        // Dates are formatted here and parsed back in getHzbParamByEdit with the "yyyy-MM-dd"
        // pattern.
        DeclareRequestModel requestModel = getHzbParamByEdit(orgid, DateUtils.format(startDate), DateUtils.format(endDate));
        // The request is serialized to JSON before it is handed to the report data helper.
        MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));
    }

    public DeclareRequestModel getHzbParamByEdit(String orgid, String skssqq, String skssqz) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // queryRraft decides whether the request adds a new declaration or edits the existing one.
        DynamicObject dynamicObject=queryRraft(Long.parseLong(orgid), DateUtils.stringToDate2(skssqq,"yyyy-MM-dd"),DateUtils.stringToDate2(skssqz,"yyyy-MM-dd"));
        requestModel.setBillNo((String) getModel().getValue("draftnumber"));
        // The model id is the same constant that checkArg uses for the template lookup.
        requestModel.setModelId(1532683517396254720L);
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType("hnte_fzzhz");
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation("edit");
        requestModel.setRefresh(true);
        requestModel.setTemplateId(1736976294517899264L);
        requestModel.setUniKey(getUniKey());
        requestModel.setExtendParams(getBizParams());
        requestModel.setTaxationsys(1L);
        // With no existing record, a new id is generated from the TSD001 main table and the custom
        // event is "add". Otherwise the record's own id is reused with "edit". Operation stays
        // "edit" in both cases.
        if (dynamicObject == null) {
            requestModel.setCustomEvent("add");
            requestModel.setId(TaxDeclarePluginService.generateSBBId(MultiTableEnum.TSD001.getDeclareMainTable()));
        } else {
            requestModel.setCustomEvent("edit");
            requestModel.setId(dynamicObject.getLong("id"));
        }
        return requestModel;
    }

    private Map<String, Object> getBizParams(){
        // Holds exactly one entry, billno mapped to the form's draftnumber.
        Map<String, Object> bizParamsMap =new HashMap<>(1);
        bizParamsMap.put("billno",getModel().getDataEntity().getString("draftnumber"));
        return bizParamsMap;
    }
    protected String getUniKey() {
        logger.info("getUniKey");
        String orgid = getModel().getValue("orgid") == null ? null : ((DynamicObject) getModel().getValue("orgid")).getString("id");
        String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
        // Joins org id, start, end and template type with underscores, for example
        // "100_<start>_<end>_hnte_fzzhz". A missing org appears as the text "null".
        return String.format("%s_%s_%s_%s", orgid, skssq, skssz, getTemplateType());
    }

    /**
     * 标记第一步数据有更新，并校验研发项目信息是否为空
     * @param orgIdStr 组织
     * @param skssqq 开始日期
     * @param skssqz 结束日期
     * @param getView 用于提示的界面
     * @param rootPageCache 根页面缓存
     */
    @Override
    public boolean recalStepsData(String orgIdStr, String skssqq, String skssqz, IFormView getView, IPageCache rootPageCache) {
        // 标记主数据有更新
        rootPageCache.put("updatemap_step1_change", "Y");
        // The step-one flag is saved before validation, so it stays set even when this method
        // returns false.
        rootPageCache.saveChanges();

        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // Uses the same project query as saveDeclare, so recalculation and saving reject the same
        // empty periods.
        List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(Long.parseLong(orgIdStr)),
                startDate, endDate,true, true, "gqrd");
        if (yfmxList.isEmpty()) {
            getView.showErrorNotification(ResManager.loadKDString("研发项目信息为空，无需编制辅助账。", "HighTechFzzDeclareMultiPlugin_14", "taxc-rdesd", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public boolean checkArg() {
        // Parent checks run first; their failure is returned without any further checks.
        boolean checkArg = super.checkArg();
        if (!checkArg) {
            return checkArg;
        }
        Date startDate = (Date) getModel().getValue("skssqq");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(startDate);
        // The start must be the first day of its year and the end the last day of its year.
        // Example: a start on the first day of April fails here.
        if (firstDateOfYear.compareTo(startDate) != 0) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "HighTechFzzDeclareMultiPlugin_19", "taxc-rdesd", new Object[0]));
            return false;
        }

        Date endDate = (Date) getModel().getValue("skssqz");
        Date lastDateOfYear = DateUtils.getLastDateOfYear(endDate);
        if (lastDateOfYear.compareTo(endDate) != 0) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "HighTechFzzDeclareMultiPlugin_19", "taxc-rdesd", new Object[0]));
            return false;
        }

        // Catches spans that satisfy both bounds but cover several years, such as the first day of
        // one year through the last day of the next.
        if (DateUtils.getYearOfDate(startDate) != DateUtils.getYearOfDate(endDate)){
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "HighTechFzzDeclareMultiPlugin_19", "taxc-rdesd", new Object[0]));
            return false;
        }
        // 添加一层，判定是否在对应的组织下可以获取到年模板

        String orgId = getModel().getValue("orgid") == null ? null : ((DynamicObject)getModel().getValue("orgid")).getString("id");
        // Even a valid full-year period is rejected when no year template is configured for the
        // org and period.
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(1532683517396254720L, getTemplateType(), orgId, startDate, endDate);
        if (templateObject == null) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "HighTechFzzDeclareMultiPlugin_19", "taxc-rdesd", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Retrieves mutex lock data.
     */
    @Override
    protected MutexLockData getMutexLockData() {
        // The lock targets the tpo_declare_main_tsd row whose billno equals the draft number. When
        // no such row exists, the lock is built with an empty id.
        String draftNumber = this.getModel().getValue("draftnumber").toString();
        String entityName = "tpo_declare_main_tsd";
        DynamicObject object = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{new QFilter("billno", "=", draftNumber)});
        String dataObjectId = "";
        if (object != null) {
            dataObjectId = object.getString("id");
        }
        // Lock operation is "edit", with an empty set followed by the set {"cancel_edit", "save"}.
        return new MutexLockData(dataObjectId, entityName, "edit", new HashSet<String>(0), Sets.newHashSet(new String[]{"cancel_edit", "save"}));
    }

}
