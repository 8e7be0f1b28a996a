/*
 * Backs the edit form of a yearly declaration report with template type rdesd_gxqyyhmx, stored in
 * tpo_declare_main_tsd. Org choices, default org, default period and saving all depend on an
 * approved (billstatus C) hnte_fzzhz record for the org; without one the form shows errors or
 * throws. When the org or a period field changes, the plugin checks the org's license, validates
 * the period, reuses or generates a bill number and reloads the report. On refresh,
 * getFetchConfigParams fills the business map in layers: current-period cells from the hnte_fzzhz
 * record, earlier years from this template's own approved declarations, then rule-engine amounts,
 * a headcount and last year's field value, with later layers overwriting earlier keys.
 */
package kd.taxc.rdesd.formplugin.hightechyhmxb;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.business.rule.RdesdDraftCalculateServiceImpl;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutableTriple;

public class HighTechYhmxDeclareEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(HighTechYhmxDeclareEditMultiPlugin.class);
    private static final String ID = "id";
    private static final String ORG = "org";
    private static final String START_DATE = "startdate";
    private static final String ENDDATE = "enddate";

    private static final String BILLNO = "billno";

    /**
     * Maps a cell number of the hnte_fzzhz detail, in "row#column" form, to a row key of this
     * report; calFzzDetail appends a column suffix to the mapped value. The static block fills
     * nine entries, and some keys and values differ by more than the prefix, so each pair must be
     * edited as a pair.
     */
    private static final Map<String, String> CELL_MAP = new HashMap<>(12);

    /**
     * Twelve row keys of this report. calYhmxbDetail adds "#gxqyyhmxb_bnje" to each one to query
     * earlier declarations, so the last three rows, which have no CELL_MAP entry, get earlier-year
     * values only.
     */
    private static final List<String> CELL_LIST = Arrays.asList("gxqyyhmxb_yffyzb_ryrgfy", "gxqyyhmxb_yffyzb_zjtrfy", "gxqyyhmxb_yffyzb_zjfyycqdtfy", "gxqyyhmxb_yffyzb_wxzctxfy", "gxqyyhmxb_yffyzb_sjfy", "gxqyyhmxb_yffyzb_zbtsfysyfy", "gxqyyhmxb_yffyzb_qtfy", "gxqyyhmxb_yffyzb_jndwbyff", "gxqyyhmxb_yffyzb_jwdwbyff", "gxqyyhmxb_yffyzb_kjryffydqtfy", "gxqyyhmxb_yffyzb_kjryffydjwdwbyff", "gxqyyhmxb_yffyzb_xsyysr");


    static {
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_ryrgfy", "gxqyyhmxb_yffyzb_ryrgfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_zjtrfy", "gxqyyhmxb_yffyzb_zjtrfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_zjfyycqdtfy", "gxqyyhmxb_yffyzb_zjfyycqdtfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_wxzctxfy", "gxqyyhmxb_yffyzb_wxzctxfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_sjfy", "gxqyyhmxb_yffyzb_sjfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_zbtsfyysyfy", "gxqyyhmxb_yffyzb_zbtsfysyfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_qtfy", "gxqyyhmxb_yffyzb_qtfy");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_wtjnwbyjkffy", "gxqyyhmxb_yffyzb_jndwbyff");
        CELL_MAP.put("gxqyfzzhzb_jehj#gxqyfzzhzb_wtjwwbyjkffy", "gxqyyhmxb_yffyzb_jwdwbyff");
    }

    @Override
    public void init() {

    }

    @Override
    public void registerListener(EventObject e) {
        // The super call runs first so the base listeners stay registered; the org field then
        // routes its F7 lookups to beforeF7Select.
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only AbstractOperate sources with one of these five keys need the license check. When it
        // fails, the operation is cancelled and the method returns before super, so the base
        // pre-operation logic is skipped.
        if (args.getSource() instanceof AbstractOperate) {
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            if (Stream.of("edit", "submit", "unsubmit", "audit", "unaudit").anyMatch(p -> p.equals(operateKey))) {
                //判断特定场景许可是否授权,未授权则提示申报错误
                if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(getView())) {
                    args.setCancel(true);
                    return;
                }
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        String templateType = getTemplateType();
        QFilter extendQfilter = getDeclareMainQueryParams();
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), Long.parseLong(orgid), templateType, skssqq, skssqz, extendQfilter);
        if (dyo == null && !RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(getView())) {
            return false;
        }
        return super.checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        return "rdesd_gxqyyhmx";
    }

    @Override
    protected String[] getTaxLimits() {
        // isValidDates passes element 0, "year", to DateUtils.validDateRange as the period rule.
        return new String[]{"year"};
    }


    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);

        if (requestModel.getRefresh()) {
            // getFetchConfigParams reads the period from the model as well as from the request, so
            // the model must hold skssqq and skssqz by this point.
            requestModel.getBusinessMap().putAll(getFetchConfigParams(requestModel));
        }

        //草稿
        if (requestModel.getBusinessMap() != null) {
            requestModel.getBusinessMap().put("draftpurpose", "nssb");
        }
        return requestModel;
    }


    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        String paramOrg = (String) customParams.get("orgid");
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        List<Long> oids = col.stream().map(o -> o.getLong(ID)).collect(Collectors.toList());
        QFilter qFilter = new QFilter(ORG, "in", oids).and("billstatus", "=", "C").and("templatetype", "=", "hnte_fzzhz");
        DynamicObjectCollection draftMains = QueryServiceHelper.query("tpo_declare_main_tsd", "id,org,skssqq,skssqz", qFilter.toArray());
        if (draftMains != null && draftMains.size() > 0) {
            // 获取已有辅助账的组织
            List<Long> taxorgIds = draftMains.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
            List<Long> enableTaxpayerOrgIds = getEnableTaxpayerOrg();
            // An org survives only if it is in both lists; failing either one removes it.
            col.removeIf(o -> (!taxorgIds.contains(o.getLong(ID))) || (!enableTaxpayerOrgIds.contains(o.getLong(ID))));
            Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
            this.getModel().setValue(ORG, orgid);
            getPageCache().put("orgid", String.valueOf(orgid));
            return orgid;
        }
        // Reached only when no permitted org has any approved hnte_fzzhz record.
        throw new KDBizException(ResManager.loadKDString("无可用辅助账信息。", "HighTechYhmxDeclareEditMultiPlugin_8", "taxc-rdesd", new Object[0]));
    }

    @Override
    public void save() {
        boolean existFzz = isExistFzz(this.getModel().getDataEntity().getString("org.id"));
        if (!existFzz) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账。",
                            "HighTechYhmxDeclareEditMultiPlugin_9", "taxc-rdesd", new Object[0]), this.getModel().getDataEntity().getString("org.name"),
                            DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))));
            return;
        }

        IPageCache childPagecache = super.getChildPageCache();
        Map<String, String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);
        if (ObjectUtils.isEmpty(showAllMap.get("gxqyyhmxb_yjly#gxqyyhmxb_jczl")) || "0".equals(showAllMap.get("gxqyyhmxb_yjly#gxqyyhmxb_jczl"))) {
            getView().showErrorNotification(ResManager.loadKDString("国家重点支持的高新技术领域值不能为空。",
                    "HighTechYhmxDeclareEditMultiPlugin_10", "taxc-rdesd", new Object[0]));
            return;
        }
        super.save();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appId == null || (changeData == null || changeData.length == 0)) {
            return;
        }
        // 获取变动对象属性名
        String name = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        // Clearing a field that had a value puts the old value back. That setValue fires this
        // handler again with a non-null value, which then takes the else branch.
        if (newValue == null && null != changeData[0].getOldValue()) {
            this.getModel().setValue(name, changeData[0].getOldValue());
            return;
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            String skssqq = DateUtils.format(startDate);
            String skssqz = DateUtils.format(endDate);
            // With no org selected, 0 goes to the license check and to the page cache.
            long orgId = org == null ? 0L : org.getLong("id");
            try {
                // 判断组织级特定场景权限
                RdesdLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "rdesd");
            } catch (KDBizException ex) {
                getView().showErrorNotification(ex.getMessage());
                return;
            }
            if (ORG.equalsIgnoreCase(name)) {
                getPageCache().put("orgid", String.valueOf(orgId));
            }
            // isValidDates shows its own error messages, so nothing more is shown here when it
            // returns false.
            Boolean loadData = isValidDates(startDate, endDate, true);
            if (loadData) {
                // getBillNumber reuses the bill number of an existing declaration for this org and
                // period, or produces a new one.
                String billno = getBillNumber(DateUtils.format(startDate), DateUtils.format(endDate));
                this.getModel().getDataEntity().set(BILLNO, billno);
                this.getView().updateView(BILLNO);
                this.getPageCache().put(BILLNO, billno);
                // The lookup uses this form's template type and has no status filter. A refresh is
                // requested only when no such record exists for the org and period.
                DynamicObject dynamicObject = checkRecordIsexist(this.getModel().getDataEntity().getString("org.id"), getTemplateType(), skssqq, skssqz);
                Boolean isNeedRefresh = dynamicObject == null ? Boolean.TRUE : Boolean.FALSE;
                loadData(startDate, endDate, true, isNeedRefresh);
            }
        }
    }

    /**
     * Builds "orgid_start_end_templatetype" from the cached org id and the formatted model dates.
     * For example, org "100" gives "100_<start>_<end>_rdesd_gxqyyhmx". If nothing has been cached
     * yet, the first part is the text "null".
     */
    protected String getUniKey() {
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        return String.format("%s_%s_%s_%s", orgId, skssq, skssz, getTemplateType());
    }


    /**
     * F7界面
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For the org field, the list is limited to enabled taxpayer orgs that have an approved
        // hnte_fzzhz record. When there are none, the filter id = -1 is used so that nothing is
        // offered. The method runs for every F7 field, and for any field other than org the list
        // filter it sets is null.
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        if (ORG.equalsIgnoreCase(name)) {
            List<Long> isTaxpayerOrg = getEnableTaxpayerOrg();
            QFilter qf = new QFilter(ORG, "in", isTaxpayerOrg);
            QFilter billstatusQ = new QFilter("billstatus", "=", "C");
            QFilter typeQ = new QFilter("templatetype", "=", "hnte_fzzhz");
            DynamicObjectCollection draftMains = QueryServiceHelper.query("tpo_declare_main_tsd", "id,org", new QFilter[]{qf, billstatusQ, typeQ});
            if (draftMains != null && draftMains.size() > 0) {
                List<Long> taxorgIds = draftMains.stream().map(o -> o.getLong(ORG)).collect(Collectors.toList());
                qFilter = new QFilter(ID, "in", taxorgIds);
            } else {
                qFilter = new QFilter(ID, "=", -1L);
            }

            // The same filter is also added to the tree filter, so the org tree is narrowed as
            // well as the list.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    protected boolean viewDialog() {
        return Boolean.FALSE.booleanValue();
    }

    /**
     * The bill number is the only business parameter; setRequestModel merges it into the request's
     * extend params.
     */
    protected Map<String, String> getBizParams() {
        HashMap<String, String> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("billno", this.getModel().getDataEntity().getString("billno"));
        return bizParamsMap;
    }

    /**
     * Parses showData from the page cache, reads three ratio cells from their "#gxqyyhmxb_bl"
     * column, rounds them to four places and writes them to header fields, refreshing each field's
     * view after it is set.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        Map map = JSONObject.parseObject((String) getPageCache().getAll().get("showData"), Map.class);
        BigDecimal numOne = getBigDecimalValue(map, "gxqyyhmxb_ryzb_bnkjryzqydnzgzsdbl#gxqyyhmxb_bl");
        BigDecimal numTwo = getBigDecimalValue(map, "gxqyyhmxb_srzb_bngxjscpfwsrzqyzsrdbl#gxqyyhmxb_bl");
        BigDecimal numThree = getBigDecimalValue(map, "gxqyyhmxb_yffyzb_snyffyzxsyysrdbl#gxqyyhmxb_bl");
        this.getModel().getDataEntity().set("bnkjryzqydnzgzsdbl", numOne);
        this.getView().updateView("bnkjryzqydnzgzsdbl");
        this.getModel().getDataEntity().set("bngxjscpfwsrzqyzsrdbl", numTwo);
        this.getView().updateView("bngxjscpfwsrzqyzsrdbl");
        this.getModel().getDataEntity().set("snyffyzxsyysrdbl", numThree);
        this.getView().updateView("snyffyzxsyysrdbl");
    }

    /**
     * A null or empty value becomes "0", and commas are removed before parsing. The result is
     * scaled to 4 places with HALF_UP, so "1,234.56789" becomes 1234.5679. Any exception,
     * including one from a null map or text that does not parse, returns BigDecimal.ZERO.
     */
    private BigDecimal getBigDecimalValue(Map map, String keyThree) {
        try {
            BigDecimal numThree = new BigDecimal(map.get(keyThree) != null && !"".equalsIgnoreCase(map.get(keyThree).toString()) ? map.get(keyThree).toString().replaceAll(",", "") : "0").setScale(4, RoundingMode.HALF_UP);
            return numThree;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Checks in this order: org, start date, end date, year range, approved hnte_fzzhz record,
     * template match. The first four failures show a message; the record check runs only when the
     * range is valid.
     */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        if (this.getModel().getValue(ORG) == null) {
            getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "HighTechYhmxDeclareEditMultiPlugin_11", "taxc-rdesd", new Object[0]));
            return false;
        }

        if (startDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起不存在。", "HighTechYhmxDeclareEditMultiPlugin_12", "taxc-rdesd", new Object[0]));
            return false;
        }

        if (endDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期止不存在。", "HighTechYhmxDeclareEditMultiPlugin_13", "taxc-rdesd", new Object[0]));
            return false;
        }
        String[] taxLimits = this.getTaxLimits();
        Boolean isvalid = DateUtils.validDateRange(taxLimits[0], startDate, endDate);
        // A failed range check shows its message but does not return. The template lookup still
        // runs, and the method ends by returning the false isvalid, possibly after showing the
        // same message a second time.
        if (!isvalid) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。",
                    "HighTechYhmxDeclareEditMultiPlugin_14", "taxc-rdesd", new Object[0]));
        }

        if (isvalid) {
            // isExistFzz compares against the model's skssqq and skssqz, not against the startDate
            // and endDate parameters.
            boolean isExistFzz = isExistFzz(this.getModel().getDataEntity().getString("org.id"));
            if (!isExistFzz) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账。",
                                "HighTechYhmxDeclareEditMultiPlugin_15", "taxc-rdesd", new Object[0]), this.getModel().getDataEntity().getString("org.name"),
                                DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))));
                return isExistFzz;
            }
        }

        String orgId = this.getModel().getValue(ORG) == null ? null : ((DynamicObject) this.getModel().getValue(ORG)).getString("id");
        // 按所属期匹配报表模板
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(1532683517396254720L, getTemplateType(), orgId, startDate, endDate);
        if (templateObject == null) {
            getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。",
                    "HighTechYhmxDeclareEditMultiPlugin_14", "taxc-rdesd", new Object[0]));
            return false;
        }
        return isvalid;
    }


    @Override
    public void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams) {
        QFilter qFilter = new QFilter(ORG, "=", Long.valueOf(orgId)).and("billstatus", "=", "C").and("templatetype", "=", "hnte_fzzhz");
        DynamicObjectCollection drafts = QueryServiceHelper.query("tpo_declare_main_tsd", "id,org,skssqq,skssqz", qFilter.toArray(), "skssqq desc");
        if (drafts != null && drafts.size() > 0) {
            Date skssqq = drafts.get(0).getDate("skssqq");
            Date skssqz = drafts.get(0).getDate("skssqz");
            this.getModel().setValue("skssqq", skssqq);
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getModel().setValue("skssqz", skssqz);
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            String billno = getBillNumber(DateUtils.format(skssqq), DateUtils.format(skssqz));
            getModel.setValue(BILLNO, billno);
            getPageCache.put(BILLNO, billno);
        } else {
            throw new KDBizException(ResManager.loadKDString("无可用辅助账信息。", "HighTechYhmxDeclareEditMultiPlugin_8", "taxc-rdesd", new Object[0]));
        }
    }

    /**
     * Null means no extra filter, both in checkOrgTaxConfig and in checkRecordIsexist.
     */
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    /**
     * Copies the "billno" custom param, or null when it is absent, into the model and page cache,
     * and returns the map unchanged.
     */
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return customParams;
    }

    /**
     * 判断本期已审核的辅助账汇总表是否存在
     *
     * @param orgid 纳税主体
     * @return
     */
    private boolean isExistFzz(String orgid) {
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgid))
                .and("skssqq", "=", this.getModel().getValue("skssqq"))
                .and("skssqz", "=", this.getModel().getValue("skssqz"))
                .and("templatetype", "=", "hnte_fzzhz")
                .and("billstatus", "=", "C");
        return QueryServiceHelper.exists("tpo_declare_main_tsd", filter.toArray());
    }

    /**
     * orgid must parse as a long. The lookup always targets tpo_declare_main_tsd, whatever the
     * model number is.
     */
    private DynamicObject checkRecordIsexist(String orgid, String type, String startDate, String endDate) {
        return YbnsrService.queryMultiDeclareMain("tpo_declare_main_tsd", Long.parseLong(orgid), type, startDate, endDate, getDeclareMainQueryParams());
    }


    /**
     * 组装刷新取数时的报表数据
     *
     * @return
     */
    private Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        Map<String, String> businessMap = new HashMap<>(12);

        if (ObjectUtils.isEmpty(requestModel) || ObjectUtils.isEmpty(requestModel.getSkssqq()) || ObjectUtils.isEmpty(requestModel.getSkssqz())) {
            return businessMap;
        }
        // 报表模板id
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(
                requestModel.getModelId(), requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
                DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()));
        if (templateObject == null) {
            // 未匹配到报表模板
            return businessMap;
        }
        // This template id selects the fetch rules in the rule engine.
        Long templateId = templateObject.getLong("id");
        // 提取辅助账信息
        Map<String, String> dataFromFzz = getDataFromFzz();
        businessMap.putAll(dataFromFzz);
        // 提取上年、前年优惠明细表数据
        Map<String, String> dataFromYhmxb = getDataFromYhmxb();
        businessMap.putAll(dataFromYhmxb);
        // 取数规则的数据覆盖已取出的值
        QFilter accessWhereFilter = new QFilter("enable", "=", true).and("reporttype", "=", "gxyhmxb");
        QFilter sharingPlanWhereFilter = new QFilter("enable", "=", true);
        Map<String, String> fetchMap = new HashMap<>(8);
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        RuleEngineParamDto paramDto = new RuleEngineParamDto(requestModel.getOrgId(),
                DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()),
                templateId, accessWhereFilter, sharingPlanWhereFilter, ImmutableBiMap.of("originalSkssqq", startDate));
        RdesdDraftCalculateServiceImpl service = new RdesdDraftCalculateServiceImpl();
        List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
        ruleFetchMainDtoList.forEach(row ->
                row.getRuleFetchCellSummaryList().forEach(cell -> {
                    if (StringUtil.isNotEmpty(cell.getReportItem())) {
                        // Amounts are rounded to 2 places with HALF_UP, so 1234.565 becomes
                        // "1234.57". Cells with an empty report item are skipped, and a later cell
                        // with the same item overwrites an earlier one.
                        fetchMap.put(cell.getReportItem(), String.valueOf(cell.getAmount().setScale(2, RoundingMode.HALF_UP)));
                    }
                })
        );
        // Applied after the record and earlier-year layers, so a rule result replaces any value
        // already stored under the same key.
        businessMap.putAll(fetchMap);

        // 本年科技人员数：入职时间早于所属期止前183天且未离职的人员，加上已离职但任职天数超过183天的人员
        Date date = DateUtils.addDay(endDate, -183);
        QFilter rgFilter = new QFilter("taxorg", "=", requestModel.getOrgId()).and("entrytime", "<", date).and("leavetime", "is null", null);

        DataSet rows = QueryServiceHelper.queryDataSet("tdm_high_tech_person", "tdm_high_tech_person", "id,user", rgFilter.toArray(), null);
        // Counts the "user" column of the people with no leave time; copy() leaves the rows
        // DataSet itself unconsumed.
        int count = rows.copy().count("user", false);

        QFilter rgFilter1 = new QFilter("taxorg", "=", requestModel.getOrgId()).and("entrytime", "<", date).and("leavetime", "is not null", null);
        DynamicObjectCollection techPerson = QueryServiceHelper.query("tdm_high_tech_person", "id,entrytime,leavetime", rgFilter1.toArray());
        // Only a strict difference counts: 184 days is included and 183 is not, as measured by
        // DateUtils.getDayDiff.
        long count1 = techPerson.stream().filter(m -> {
            int dayDiff = DateUtils.getDayDiff(m.getDate("entrytime"), m.getDate("leavetime"));
            return dayDiff > 183;
        }).count();
        // The sum of both groups is stored as text in the quantity column of the headcount row.
        businessMap.put("gxqyyhmxb_ryzb_bnkjrys#gxqyyhmxb_sl", String.valueOf(count + count1));


        // 取上期优惠明细表中填写的国家重点支持的高新技术领域
        Date lastStartDate = DateUtils.addYear(startDate, -1);
        Date lastEndDate = DateUtils.addYear(endDate, -1);
        // Returns null when last year has no declaration or no such cell, and that null is stored
        // in the map.
        String value = queryHistorySjlyDetail(requestModel.getOrgId(), lastStartDate, lastEndDate);
        businessMap.put("gxqyyhmxb_sjly#gxqyyhmxb_jczl", value);
        // These two amount cells default to "0.00" only when no earlier layer filled them.
        businessMap.putIfAbsent("gxqyyhmxb_jmse_gjxyzdfcdgxjsqyjzqysds#gxqyyhmxb_je", "0.00");
        businessMap.putIfAbsent("gxqyyhmxb_jmse_jjtqhshpdxqxsldgxjsqydqjmse#gxqyyhmxb_je", "0.00");
        logger.info("展示优惠明细表时的全量数据 {}", SerializationUtils.toJsonString(businessMap));
        return businessMap;
    }


    private boolean isPositiveInteger(String regex, String orginal) {
        return isMatch(regex, orginal);
    }

    /**
     * Null or blank input is false. matches() requires the whole string to fit the regex, which is
     * compiled again on every call.
     */
    private boolean isMatch(String regex, String orginal) {
        if (orginal == null || "".equals(orginal.trim())) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher isNum = pattern.matcher(orginal);
        return isNum.matches();
    }


    /**
     * 获取上年、前年优惠明细表中的数据
     *
     * @return
     */
    private Map<String, String> getDataFromYhmxb() {
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        MutableTriple<Date, Date, String> yearTwo = MutableTriple.of(DateUtils.addYear(startDate, -1), DateUtils.addYear(endDate, -1), "gxqyyhmxb_snje");
        MutableTriple<Date, Date, String> yearThree = MutableTriple.of(DateUtils.addYear(startDate, -2), DateUtils.addYear(endDate, -2), "gxqyyhmxb_qlnje");
        List<MutableTriple<Date, Date, String>> mutableTriples = Arrays.asList(yearTwo, yearThree);
        HashMap<String, String> map = new HashMap<>(12);
        mutableTriples.forEach(m -> calYhmxbDetail(m.left, m.middle, m.right, map));
        return map;
    }

    /**
     * 获取本年辅助账中的数据
     *
     * @return
     */
    private Map<String, String> getDataFromFzz() {
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        MutableTriple<Date, Date, String> yearOne = MutableTriple.of(startDate, endDate, "gxqyyhmxb_bnje");
        List<MutableTriple<Date, Date, String>> mutableTriples = Collections.singletonList(yearOne);
        HashMap<String, String> map = new HashMap<>(27);
        mutableTriples.forEach(m -> calFzzDetail(m.left, m.middle, m.right, map));
        return map;
    }

    /**
     * 本年的数据
     *
     * @param startDate
     * @param endDate
     * @param no
     * @param map
     */
    private void calFzzDetail(Date startDate, Date endDate, String no, Map<String, String> map) {
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        String orgIdStr = this.getModel().getDataEntity().getString("org.id");
        DynamicObject mainDyo = YbnsrService.queryMultiDeclareMain("tpo_declare_main_tsd", Long.parseLong(orgIdStr), "hnte_fzzhz", skssqq, skssqz, new QFilter("billstatus", "=", "C"));
        if (mainDyo != null) {
            // 有辅助账汇总表时取其中的值
            long id = mainDyo.getLong("id");
            Set<String> keySet = CELL_MAP.keySet();
            QFilter filter = new QFilter("entryid", "=", id).and("cellnumber", "in", keySet);
            DynamicObjectCollection details = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", filter.toArray());
            for (DynamicObject detail : details) {
                String value = detail.getString("value");
                if (StringUtils.isEmpty(value)) {
                    value = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString();
                }
                String cellnumber = detail.getString("cellnumber");
                // Every queried cellnumber is a CELL_MAP key, so this lookup finds its target.
                // When a record exists but lacks a cell, that key is simply absent from the map,
                // not zero-filled.
                String s = CELL_MAP.get(cellnumber);
                map.put(s.concat("#").concat(no), value);
            }
        } else {
            //如果没有数据的话，直接用0填充
            CELL_MAP.forEach((key, value) -> map.put(value.concat("#").concat(no), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString()));
        }
    }


    /**
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param suffix    区分年度的列后缀
     * @param map
     */
    public void calYhmxbDetail(Date startDate, Date endDate, String suffix, Map<String, String> map) {
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        String orgIdStr = this.getModel().getDataEntity().getString("org.id");
        DynamicObject mainDyo = YbnsrService.queryMultiDeclareMain("tpo_declare_main_tsd", Long.parseLong(orgIdStr), "rdesd_gxqyyhmx", skssqq, skssqz, new QFilter("billstatus", "=", "C"));
        Set<String> keySet = CELL_LIST.stream().map(m -> m.concat("#").concat("gxqyyhmxb_bnje")).collect(Collectors.toSet());
        if (mainDyo != null) {
            long id = mainDyo.getLong("id");
            QFilter filter = new QFilter("entryid", "=", id).and("cellnumber", "in", keySet);
            DynamicObjectCollection details = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", filter.toArray());
            for (DynamicObject detail : details) {
                String value = detail.getString("value");
                if (StringUtils.isEmpty(value)) {
                    value = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString();
                }
                String cellnumber = detail.getString("cellnumber");
                String key = cellnumber.split("#")[0].concat("#").concat(suffix);
                map.put(key, value);
            }
        } else {
            //如果没有数据的话，直接用0填充
            keySet.forEach(key -> map.put(key.split("#")[0].concat("#").concat(suffix), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString()));
        }
    }

    /**
     * 查询上期优惠明细表中对应的填报值
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    private String queryHistorySjlyDetail(Long orgid, Date startDate, Date endDate) {
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        DynamicObject mainDyo = checkRecordIsexist(String.valueOf(orgid), "rdesd_gxqyyhmx", skssqq, skssqz);
        if (mainDyo != null) {
            long id = mainDyo.getLong("id");
            QFilter filter = new QFilter("entryid", "=", id).and("cellnumber", "=", "gxqyyhmxb_sjly#gxqyyhmxb_jczl");
            DynamicObject queryOne = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", filter.toArray());
            if (queryOne != null) {
                return queryOne.getString("value");
            }
        }
        return null;
    }


    /**
     * 查询有权限的启用纳税主体
     *
     * @return
     */
    private List<Long> getEnableTaxpayerOrg() {
        return RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
    }

    /**
     * Reuses the bill number of an existing declaration for this org, template and period.
     * Otherwise it previews the next code-rule number for rdesd_gxqyyhmxb_list on a new object. If
     * that number is already taken, getNumber uses it up and the next number is read once more.
     */
    private String getBillNumber(String skssqq, String sksqz) {
        DynamicObject dynamicObject = checkRecordIsexist(this.getModel().getDataEntity().getString("org.id"), getTemplateType(), skssqq, sksqz);
        String cnumber;
        if (dynamicObject != null) {
            cnumber = dynamicObject.getString(BILLNO);
            return cnumber;
        }
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_gxqyyhmxb_list");
        String number = codeRuleService.readNumber("rdesd_gxqyyhmxb_list", dynamicObject, null);
        boolean exists = QueryServiceHelper.exists("rdesd_gxqyyhmxb_list", new QFilter[]{new QFilter(BILLNO, "=", number)});
        if (exists) {
            codeRuleService.getNumber("rdesd_gxqyyhmxb_list", dynamicObject, null);
            number = codeRuleService.readNumber("rdesd_gxqyyhmxb_list", dynamicObject, null);
        }
        return number;
    }

}
