// Small working replacement for the tax-base module's declaration report form base: org, period, request, cells, show, save.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.Meta;
import standin.Store;

public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {
    private static final String PERIOD_ERROR = "税款所属期起、税款所属期止不满足报表期限要求，请修改。";
    private boolean opening;

    protected abstract String getModelNumber();

    public abstract String getTaxType();

    public abstract String getTemplateType();

    protected abstract String[] getTaxLimits();

    protected abstract String getUniKey();

    protected boolean isDefaultOrg() { return true; }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) { return requestModel; }

    protected QFilter getDeclareMainQueryParams() { return null; }

    public void init() { }

    protected boolean viewDialog() { return false; }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetId) { }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) { return customParams; }

    protected Long getCustomOrg(Map<String, Object> customParams) {
        Object org = customParams.get("orgid");
        Long orgId = org == null ? RequestContext.get().getOrgId() : Long.valueOf(org.toString());
        getModel().setValue("org", orgId);
        getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date start = YbnsrService.toDate((String) customParams.get("skssqq"));
        Date end = YbnsrService.toDate((String) customParams.get("skssqz"));
        if (start == null || end == null) {
            Date now = new Date();
            start = DateUtils.getFirstDateOfYear(now);
            end = DateUtils.getLastDateOfYear(now);
        }
        model.setValue("skssqq", start);
        model.setValue("skssqz", end);
        pageCache.put("skssqq", DateUtils.format(start));
        pageCache.put("skssqz", DateUtils.format(end));
    }

    protected Map<String, String> getBizParams() {
        Map<String, String> params = new HashMap<>(2);
        String billno = getPageCache().get("billno");
        if (billno != null) {
            params.put("billno", billno);
        }
        return params;
    }

    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        String limit = getTaxLimits() == null || getTaxLimits().length == 0 ? "" : getTaxLimits()[0];
        boolean valid;
        if ("thirdseason".equalsIgnoreCase(limit)) {
            Calendar s = Calendar.getInstance();
            s.setTime(startDate);
            Calendar e = Calendar.getInstance();
            e.setTime(endDate);
            valid = s.get(Calendar.YEAR) == e.get(Calendar.YEAR) && s.get(Calendar.DAY_OF_MONTH) == 1
                    && e.get(Calendar.DAY_OF_MONTH) == e.getActualMaximum(Calendar.DAY_OF_MONTH)
                    && s.get(Calendar.MONTH) == 0 && e.get(Calendar.MONTH) == 8;
        } else if ("year".equalsIgnoreCase(limit) || "season".equalsIgnoreCase(limit) || "month".equalsIgnoreCase(limit)) {
            valid = DateUtils.validDateRange(limit, startDate, endDate);
        } else {
            valid = !startDate.after(endDate);
        }
        if (!valid && Boolean.TRUE.equals(needMsg)) {
            getView().showErrorNotification(PERIOD_ERROR);
        }
        return valid;
    }

    public boolean checkOrgTaxConfig(String orgId, String skssqq, String skssqz) {
        return orgId != null && !orgId.isEmpty() && !"0".equals(orgId);
    }

    protected IPageCache getChildPageCache() {
        return getPageCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        opening = true;
        try {
            // The opener's parameters go to paraCustomParams only when the form was opened with some (a new declaration has none).
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams = customParams.isEmpty() ? customParams : paraCustomParams(customParams);
            Long orgId;
            if (isDefaultOrg()) {
                orgId = RequestContext.get().getOrgId();
                getModel().setValue("org", orgId);
                getPageCache().put("orgid", String.valueOf(orgId));
            } else {
                orgId = getCustomOrg(customParams);
            }
            initPeriod(getModel(), getPageCache(), String.valueOf(orgId), customParams);
            init();
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        } finally {
            opening = false;
        }
        if (!viewDialog()) {
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (opening || !("org".equals(name) || "skssqq".equals(name) || "skssqz".equals(name))) {
            return;
        }
        String orgId = currentOrgId();
        if (orgId != null) {
            getPageCache().put("orgid", orgId);
        }
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "unsubmit".equals(key) || "unaudit".equals(key) ? "A" : null;
        if ("save".equals(key)) {
            args.setCancel(true);
            save();
        } else if (status != null) {
            args.setCancel(true);
            DeclareRequestModel request = request();
            MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
            DynamicObject main = request == null || request.getId() == null ? null : Store.find(table.getDeclareMainTable(), request.getId());
            if (main == null) {
                getView().showErrorNotification("请先保存申报表。");
                return;
            }
            main.set("billstatus", status);
            Store.save(main);
            getView().showSuccessNotification("操作成功。");
        }
    }

    protected void loadData(Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        String orgId = currentOrgId();
        if (startDate == null || endDate == null || orgId == null || !Boolean.TRUE.equals(isValidDates(startDate, endDate, needMsg))) {
            return;
        }
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        if (!checkOrgTaxConfig(orgId, skssqq, skssqz)) {
            return;
        }
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        DynamicObject template = MultiDiTemplateHelper.getTemplateByConfig(table.getModelId(), getTemplateType(), orgId, startDate, endDate);
        if (template == null) {
            getView().showErrorNotification("当前组织和所属期没有可用的申报表模板。");
            return;
        }
        DynamicObject main = YbnsrService.queryMultiDeclareMain(table.getDeclareMainTable(), Long.valueOf(orgId), getTemplateType(), skssqq, skssqz, getDeclareMainQueryParams());
        Object status = getView().getFormShowParameter().getCustomParams().get("OperationStatus");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setModelId(table.getModelId());
        request.setOrgId(Long.valueOf(orgId));
        request.setTemplateType(getTemplateType());
        request.setTemplateId(template.getLong("id"));
        request.setSheetName(template.getString("name"));
        request.setSkssqq(skssqq);
        request.setSkssqz(skssqz);
        // A period without a saved declaration is always fetched afresh.
        request.setRefresh(refresh || main == null);
        request.setId(main == null ? null : main.getLong("id"));
        request.setBillNo(main == null || main.getString("billno") == null ? getPageCache().get("billno") : main.getString("billno"));
        request.setCustomEvent(main == null ? "add" : "edit");
        request.setOperation(status == null ? null : status.toString());
        request.setUniKey(getUniKey());
        request = setRequestModel(request);
        MultiDeclareReportDataServiceHelper.handOnExtendParams(request);
        Map<String, String> data = request.getRefresh() || main == null ? MultiDeclareReportDataServiceHelper.compute(request)
                : MultiDeclareReportDataServiceHelper.query(table.getDeclareDetailTabled(), main.getLong("id"));
        IPageCache cache = getChildPageCache();
        cache.put("declareRequestData", JSON.toJSONString(request));
        cache.remove("updata_cellid");
        cache.remove("updata_cellid_save");
        getView().getFormShowParameter().getCustomParams().put("declareRequestData", JSON.toJSONString(request));
        show(data, request.getSheetName());
    }

    public void save() {
        DeclareRequestModel request = request();
        if (request == null) {
            getView().showErrorNotification("请先加载申报表数据。");
            return;
        }
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (request.getId() == null) {
            DynamicObject main = YbnsrService.queryMultiDeclareMain(table.getDeclareMainTable(), request.getOrgId(), request.getTemplateType(),
                    request.getSkssqq(), request.getSkssqz(), getDeclareMainQueryParams());
            request.setId(main == null ? null : main.getLong("id"));
        }
        Map<String, Object> header = new LinkedHashMap<>();
        JSONObject form = Meta.form(getView().getEntityId());
        JSONObject fields = form == null ? null : form.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                if (!"id".equalsIgnoreCase(field) && !"billstatus".equalsIgnoreCase(field)) {
                    header.put(field, getModel().getValue(field));
                }
            }
        }
        request.setId(MultiDeclareReportDataServiceHelper.save(request, showData(), header));
        request.setCustomEvent("edit");
        getChildPageCache().put("declareRequestData", JSON.toJSONString(request));
        getModel().setDataChanged(false);
        getView().showSuccessNotification("保存成功。");
    }

    public void updateCells(Map<String, String> cells, String sheetId) {
        Map<String, String> data = showData();
        data.putAll(cells);
        IPageCache cache = getChildPageCache();
        String updated = cache.get("updata_cellid");
        Map<String, String> changed = new LinkedHashMap<>();
        if (updated != null) {
            for (Map.Entry<String, Object> en : JSON.parseObject(updated).entrySet()) {
                changed.put(en.getKey(), String.valueOf(en.getValue()));
            }
        }
        for (Map.Entry<String, String> en : cells.entrySet()) {
            changed.put(en.getKey().replace("#", "_"), en.getValue());
        }
        cache.put("updata_cellid", JSON.toJSONString(changed));
        cache.put("updata_cellid_save", JSON.toJSONString(data));
        show(data, sheetId);
    }

    private void show(Map<String, String> data, String sheetId) {
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        IPageCache cache = getChildPageCache();
        cache.put("showData", JSON.toJSONString(data));
        cache.put("declareData", JSON.toJSONString(response));
        showSheet(cache);
        clientCallBackMethod(data, sheetId);
    }

    /** Hands the cells to the embedded sheet page (bdtaxr_declare_new), opened on the first show; the user clicks the cells there. */
    private void showSheet(IPageCache cache) {
        String pageId = getPageCache().get("sheetpageid");
        IFormView sheet = pageId == null ? null : getView().getView(pageId);
        if (sheet == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bdtaxr_declare_new");
            p.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(p);
            getPageCache().put("sheetpageid", p.getPageId());
            sheet = getView().getView(p.getPageId());
        }
        for (String key : new String[]{"declareRequestData", "showData", "declareData", "updata_cellid"}) {
            if (cache.get(key) == null) {
                sheet.getPageCache().remove(key);
            } else {
                sheet.getPageCache().put(key, cache.get(key));
            }
        }
        sheet.getFormShowParameter().getCustomParams().put("declareRequestData", cache.get("declareRequestData"));
    }

    private Map<String, String> showData() {
        Map<String, String> data = new LinkedHashMap<>();
        String json = getChildPageCache().get("showData");
        if (json != null) {
            for (Map.Entry<String, Object> en : JSON.parseObject(json).entrySet()) {
                data.put(en.getKey(), en.getValue() == null ? null : String.valueOf(en.getValue()));
            }
        }
        return data;
    }

    private DeclareRequestModel request() {
        String json = getChildPageCache().get("declareRequestData");
        return json == null ? null : JSON.parseObject(json, DeclareRequestModel.class);
    }

    private String currentOrgId() {
        Object org = getModel().getValue("org");
        if (org instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) org).getPkValue());
        }
        return org != null ? org.toString() : getPageCache().get("orgid");
    }
}
