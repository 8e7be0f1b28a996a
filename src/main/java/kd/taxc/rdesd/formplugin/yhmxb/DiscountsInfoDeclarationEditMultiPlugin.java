/*
 * Runs the edit form for a declaration report with template type rdesd_yhmx. It takes the org, tax
 * period and version from ledgers in rdesd_draft_main that have billstatus C, and keeps org,
 * period, version and bill number in both the model and the page cache. Whenever org, start, end
 * or version changes it reloads the report. The page cache flag cancelSkssCheck is set to true
 * while the code writes the period fields itself, so propertyChanged skips its period and version
 * branches for those writes. For refreshing requests, setRequestModel calls getFetchConfigParams,
 * which merges ledger amounts, carried-over history, direct indicators and rule-engine results
 * into one cell-key to amount map.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.business.rule.RdesdDraftCalculateServiceImpl;
import kd.taxc.rdesd.common.util.FzzEditUtils;

/**
 * 优惠明细表申报插件
 */
public class DiscountsInfoDeclarationEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(DiscountsInfoDeclarationEditMultiPlugin.class);
    /**
     * Column and field names shared by the rdesd_draft_main queries and the form model. TAXORG is
     * the org column on the ledger tables, while ORG is the org field of this form.
     */
    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String ORG = "org";
    private static final String TAXORG = "taxorg";
    private static final String START_DATE = "startdate";
    private static final String ENDDATE = "enddate";

    @Override
    public void initialize() {
        super.initialize();
        // Seeds the flag as the string false, because propertyChanged compares it
        // case-insensitively with "false". A missing key would read as null and disable the period
        // and version branches.
        this.getPageCache().put("cancelSkssCheck", "false");
    }

    /**
     * 注册F7
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sends F7 lookups on the org field to beforeF7Select in this class, which limits the org
        // picker.
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Reads the org id from the data entity. When ObjectUtils treats it as empty, the method
        // returns before any licence check and without calling the base handler.
        long orgId = this.getModel().getDataEntity().getLong("org" + ".id");
        if (ObjectUtils.isEmpty(orgId)) {
            return;
        }
        RdesdLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "redsd");
        if (args.getSource() instanceof AbstractOperate) {
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            // Only edit, submit, unsubmit, audit and unaudit also need the view-level licence
            // check. A failed check cancels the operation, and the base beforeDoOperation is not
            // reached.
            if (Stream.of("edit", "submit", "unsubmit", "audit", "unaudit").anyMatch(p -> p.equals(operateKey))) {
                if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())) {
                    args.setCancel(true);
                    return;
                }
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        String templateType = this.getTemplateType();
        QFilter extendQfilter = getDeclareMainQueryParams();
        // Looks up an existing declaration main record for this org, template type, period and the
        // version filter from getDeclareMainQueryParams.
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                Long.parseLong(orgid), templateType, skssqq, skssqz, extendQfilter);//查询申报表
        // A failed special licence check returns false only when no declaration record exists yet.
        // With an existing record the base check alone decides.
        if (dyo == null && !RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())) {
            return false;
        }
        return super.checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    /**
     * 根据组织获取可用起止日期
     *
     * @param getModel      model
     * @param getPageCache  cache
     * @param orgId
     * @param customParams
     */
    public void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams) {
        // Picks the newest ledger for the org: the query sorts by startdate descending and takes
        // element 0. Its version and period go into the model and the page cache, and the bill
        // number is then derived from that period.
        QFilter qFilter = new QFilter(TAXORG, "=", Long.valueOf(orgId));
        QFilter billstatusQ = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection drafts = QueryServiceHelper.query("rdesd_draft_main", ID + "," + TAXORG + "," + START_DATE + ","
                + ENDDATE + "," + VERSION, new QFilter[]{qFilter, billstatusQ}, "startdate desc");
        if (drafts != null && drafts.size() > 0) {
            getModel.setValue(VERSION, ((DynamicObject) drafts.get(0)).getString(VERSION));
            getPageCache.put(VERSION, ((DynamicObject) drafts.get(0)).getString(VERSION));
            Date skssqq = ((DynamicObject) drafts.get(0)).getDate(START_DATE);
            Date skssqz = ((DynamicObject) drafts.get(0)).getDate(ENDDATE);
            this.getModel().setValue("skssqq", skssqq);
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getModel().setValue("skssqz", skssqz);
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            // getBillNumber reads the org from the model, so the org field must already be set
            // when initPeriod is called.
            String billno = this.getBillNumber(DateUtils.format(skssqq), DateUtils.format(skssqz));
            getModel.setValue("billno", billno);
            getPageCache.put("billno", billno);
        } else {
            // An org with no billstatus C ledger at all aborts with a business exception instead
            // of leaving the period empty.
            throw new KDBizException(ResManager.loadKDString("无可用辅助账信息。", "DiscountsInfoDeclarationEditMultiPlugin_7", "taxc-rdesd"));
        }
    }

    protected Long getCustomOrg(Map<String, Object> customParams) {
        String paramOrg = (String) customParams.get("orgid");
        // A blank or missing orgid custom parameter falls back to the org of the current request
        // context.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // Starts from the orgs the user holds permission on, then queries every billstatus C
        // ledger among them.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        List<Long> oids = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter(TAXORG, "in", oids);
        QFilter billstatusQ = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection draftMains = QueryServiceHelper.query("rdesd_draft_main", ID + "," + TAXORG + ","
                + START_DATE + "," + ENDDATE + "," + VERSION, new QFilter[]{qFilter, billstatusQ});
        if (draftMains != null && draftMains.size() > 0) {
            List<Long> taxorgIds = draftMains.stream().map(o -> o.getLong(TAXORG)).collect(Collectors.toList());
            List<Long> enableTaxpayerOrgIds = getEnableTaxpayerOrg();
            // Drops each org that either owns no such ledger or is missing from the enabled
            // taxpayer list. The requested org is then checked by OrgCheckUtil.setDefaultOrg
            // against the narrowed list.
            col.removeIf(o -> !taxorgIds.contains(o.getLong("id")) || !enableTaxpayerOrgIds.contains(o.getLong("id")));
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);//检查组织
            this.getModel().setValue(ORG, orgid);
            // The chosen id is stored under page cache key orgid, which getUniKey later reads when
            // it builds the report key.
            this.getPageCache().put("orgid", String.valueOf(orgid));
            return orgid;
        } else {
            // Thrown when none of the permitted orgs owns a billstatus C ledger.
            throw new KDBizException(ResManager.loadKDString("无可用辅助账信息。", "DiscountsInfoDeclarationEditMultiPlugin_7", "taxc-rdesd"));
        }
    }


    protected boolean isDefaultOrg() {
        return false;
    }

    protected String getModelNumber() {
        // Model number TSD001 is resolved through MultiTableEnum to the declaration main table
        // used by checkOrgTaxConfig, isNeedRefresh and getBillNumber.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        if (ORG.equalsIgnoreCase(name)) {
            // For the org picker, only enabled taxpayer orgs the user may see are considered, and
            // of those only the ones owning a billstatus C ledger.
            List<Long> isTaxpayerOrg = getEnableTaxpayerOrg();
            QFilter qf = new QFilter(TAXORG, "in", isTaxpayerOrg);
            QFilter billstatusQ = new QFilter("billstatus", "=", "C");
            DynamicObjectCollection draftMains = QueryServiceHelper.query("rdesd_draft_main", ID + "," + TAXORG + ","
                    + START_DATE + "," + ENDDATE + "," + VERSION, new QFilter[]{qf, billstatusQ});
            if (draftMains != null && draftMains.size() > 0) {
                List<Long> taxorgIds = draftMains.stream().map(o -> o.getLong("taxorg")).collect(Collectors.toList());
                // Restricts the picker to the taxorg ids of those ledgers. A taxorg that has
                // several ledgers simply appears several times in the in-list.
                qFilter = new QFilter(ID, "in", taxorgIds);
            } else {
                // When no ledger qualifies, a filter on id -1 is applied instead of leaving the
                // list unfiltered.
                qFilter = new QFilter(ID, "=", -1L);
            }
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
        // For properties other than org, qFilter is still null at this point and is set as the
        // list filter unchanged.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取日期期限
     *
     * @return
     */
    protected String[] getTaxLimits() {
        //根据版本确定报表期限
        String taxlimit = "dsyj".equalsIgnoreCase((String) this.getModel().getValue(VERSION)) ? "thirdseason" : "year";
        // Version dsyj maps to the limit thirdseason. Any other value, including null, maps to
        // year. isValidDates and the version handler in propertyChanged read element 0.
        return new String[]{taxlimit};
    }

    /**
     * Empty hook, called at the end of every propertyChanged run that gets past the first guard.
     */
    public void init() {

    }

    /**
     * 监听字段值变化
     *
     * @param e {@link PropertyChangedArgs}
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Changes without an app id or with an empty change set are ignored. After this point
        // changeData[0] is always present.
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        // Read once, before any branch runs. The org and version branches set it to true while
        // they write skssqq and skssqz themselves, so any propertyChanged run for those writes
        // sees true and skips the period and version branches. They reset it to false afterwards.
        String cancelSkssCheck = this.getPageCache().get("cancelSkssCheck");
        if (e.getProperty().getName().equals(ORG)) {
            // Until both period dates are set, an org change only records the org id in the page
            // cache and loads nothing.
            if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().getDate("skssqz") == null) {
                this.getPageCache().put("orgid", this.getModel().getDataEntity().getString("org" + ".id"));
                return;
            }
            Object object = changeData[0].getNewValue();
            // When the org is cleared, the previous org is run through OrgCheckUtil.check. A true
            // result returns and leaves the field blank. A false result puts the previous org
            // back, and processing continues with it.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                boolean checkResult = OrgCheckUtil.check(this.getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                if (checkResult) {
                    return;
                }
                this.getModel().setValue("org", changeData[0].getOldValue());
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            String orgid = org.getString("id");
            // A true result from OrgCheckUtil.check is treated as a rejection and restores the
            // previous value. A false result goes on with the new org.
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (checkResult) {
                this.getModel().setValue(ORG, changeData[0].getOldValue());
            } else {
                //判断辅助账是否存在
                boolean exists = isExistFzz(orgid);
                // If the new org has no ledger for the current period and version, its newest
                // billstatus C ledger supplies the version and period. If the org has no ledger at
                // all, the old period is kept.
                if (!exists) {
                    QFilter q1 = new QFilter(TAXORG, "=", Long.valueOf(orgid));
                    QFilter billstatusQ = new QFilter("billstatus", "=", "C");
                    DynamicObjectCollection drafts = QueryServiceHelper.query("rdesd_draft_main", ID + "," + TAXORG + ","
                            + START_DATE + "," + ENDDATE + "," + VERSION, new QFilter[]{q1, billstatusQ}, "startdate desc");
                    if (drafts != null && drafts.size() > 0) {
                        this.getPageCache().put("cancelSkssCheck", "true");
                        this.getModel().setValue(VERSION, ((DynamicObject) drafts.get(0)).getString(VERSION));
                        this.getPageCache().put(VERSION, ((DynamicObject) drafts.get(0)).getString(VERSION));
                        Date skssqq = ((DynamicObject) drafts.get(0)).getDate(START_DATE);
                        Date skssqz = ((DynamicObject) drafts.get(0)).getDate(ENDDATE);
                        this.getModel().setValue("skssqq", skssqq);
                        this.getPageCache().put("skssqq", DateUtils.format(skssqq));
                        this.getModel().setValue("skssqz", skssqz);
                        this.getPageCache().put("skssqz", DateUtils.format(skssqz));
                        this.getPageCache().put("cancelSkssCheck", "false");
                    }
                }
                this.getPageCache().put("orgid", orgid);
                DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
                // oldorgid is stored as null when the previous org value was empty.
                this.getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString("id"));
                // Refreshes the bill number, either the number of an existing declaration or a new
                // one. loadData is then told not to show messages, and to refresh only when no
                // declaration main record matches.
                this.getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")));
                this.loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, this.isNeedRefresh());
            }
        }
        // Start-date edit. It needs an org, restores the old value when the date is cleared, and
        // does nothing until the end date is also set.
        if (e.getProperty().getName().equals("skssqq") && "false".equalsIgnoreCase(cancelSkssCheck)) {
            if (null == this.getModel().getValue("org")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "DiscountsInfoDeclarationEditMultiPlugin_8", "taxc-rdesd"));
                return;
            }
            if (this.getModel().getValue("skssqq") == null) {
                this.getModel().setValue("skssqq", changeData[0].getOldValue());
                return;
            }
            if (this.getModel().getValue("skssqz") == null) {
                return;
            }
            // needMsg comes from the page cache when a value is present and defaults to true. The
            // key is removed at the end of every propertyChanged call, so it applies to one change
            // only.
            Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ? Boolean.valueOf(this.getPageCache().get("needMsg")) : Boolean.TRUE;
            // The new start date is taken from the change set, and the end date from the model.
            this.getDraftNumber(DateUtils.format((Date) changeData[0].getNewValue()), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            this.loadData((Date) changeData[0].getNewValue(), this.getModel().getDataEntity().getDate("skssqz"), needMsg, this.isNeedRefresh());
        }
        // End-date edit mirrors the start-date branch: it restores a cleared end date and waits
        // until a start date exists.
        if (e.getProperty().getName().equals("skssqz") && "false".equalsIgnoreCase(cancelSkssCheck)) {
            if (null == this.getModel().getValue("org")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "DiscountsInfoDeclarationEditMultiPlugin_8", "taxc-rdesd"));
                return;
            }
            if (this.getModel().getValue("skssqz") == null) {
                this.getModel().setValue("skssqz", changeData[0].getOldValue());
                return;
            }
            if (this.getModel().getValue("skssqq") == null) {
                return;
            }
            Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ? Boolean.valueOf(this.getPageCache().get("needMsg")) : Boolean.TRUE;
            // Here the new end date comes from the change set, and the start date from the model.
            this.getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format((Date) changeData[0].getNewValue()));
            this.loadData(this.getModel().getDataEntity().getDate("skssqq"), (Date) changeData[0].getNewValue(), needMsg, this.isNeedRefresh());
        }

        // A version change rewrites the whole period from the current start date, so the new
        // period matches the limit of the new version.
        if (e.getProperty().getName().equals(VERSION) && "false".equalsIgnoreCase(cancelSkssCheck)) {
            if (null == this.getModel().getValue("org")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "DiscountsInfoDeclarationEditMultiPlugin_8", "taxc-rdesd"));
                return;
            }
            if (this.getModel().getValue("skssqq") == null || this.getModel().getValue("skssqz") == null) {
                return;
            }
            // The version is cached before the period is rewritten. getUniKey, getBizParams and
            // setDefaultQfilter read it from the page cache, not from the model.
            this.getPageCache().put(VERSION, this.getModel().getValue(VERSION).toString());
            this.getPageCache().put("cancelSkssCheck", "true");
            String[] taxLimits = getTaxLimits();
            // A start date in any month moves to the first day of its year. The year limit ends on
            // the last day of that year. Otherwise the end is built from the last date of the
            // month eight months after January, so the period ends in September.
            Date skssqq = DateUtils.getFirstDateOfYear(this.getModel().getDataEntity().getDate("skssqq"));
            Date skssqz;
            if ("year".equalsIgnoreCase(taxLimits[0])) {
                skssqz = DateUtils.getLastDateOfYear(skssqq);
            } else {
                skssqz = DateUtils.addMonth(skssqq, 8);
                skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(skssqz));
            }
            this.getModel().setValue("skssqq", skssqq);
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getModel().setValue("skssqz", skssqz);
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            this.getPageCache().put("cancelSkssCheck", "false");
            Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ? Boolean.valueOf(this.getPageCache().get("needMsg")) : Boolean.TRUE;
            // After both dates are in place, the bill number and the report data are reloaded for
            // the normalized period.
            this.getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            this.loadData(this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), needMsg, this.isNeedRefresh());
        }
        // Clears the single-use message flag, so the next change defaults to showing messages.
        this.getPageCache().remove("needMsg");
        init();
    }


    /**
     * 获取申报表单号，并设置表表体状态为不脏
     *
     * @param sksqq
     * @param sksqz
     */
    private void getDraftNumber(String sksqq, String sksqz) {
        // The dirty flag is cleared after billno is written, so storing the bill number does not
        // leave the form marked as changed.
        String billno = this.getBillNumber(sksqq, sksqz);
        this.getModel().setValue("billno", billno);
        //设置表表体状态为不脏
        this.getModel().setDataChanged(false);
        this.getPageCache().put("billno", billno);
    }

    private boolean isExistFzz(String orgid) {
        //判断该组织在当前属期和版本下是否存在已审核的辅助账
        QFilter q1 = new QFilter(TAXORG, "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter(START_DATE, "=", this.getModel().getValue("skssqq"));
        QFilter q3 = new QFilter(ENDDATE, "=", this.getModel().getValue("skssqz"));
        QFilter q4 = new QFilter(VERSION, "=", this.getModel().getValue(VERSION));
        QFilter billstatusQ = new QFilter("billstatus", "=", "C");
        return QueryServiceHelper.exists("rdesd_draft_main", new QFilter[]{q1, q2, q3, q4, billstatusQ});
    }

    private boolean isNeedRefresh() {
        // True when no declaration main record matches org, period, template type and the cached
        // version. An existing record gives false.
        return !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), new QFilter[]{this.setDefaultQfilter()});
    }

    private QFilter setDefaultQfilter() {
        String version = this.getPageCache().get(VERSION);
        // Both dates are formatted and parsed again with stringToDate2 before the comparison. The
        // version comes from the page cache and is matched against accountsettype.
        return new QFilter(ORG, "=", Long.valueOf(this.getModel().getDataEntity().getString("org" + ".id"))).and("skssqq", "=", DateUtils.stringToDate2(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")))).and("skssqz", "=", DateUtils.stringToDate2(DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")))).and("templatetype", "=", this.getTemplateType()).and("accountsettype", "=", version);
    }

    /**
     * 校验是否是有效期间
     *
     * @param startDate
     * @param endDate
     * @param needMsg
     */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        Boolean isvalid;
        // Each validation also runs the org licence check for the org currently in the model.
        String[] taxLimits = getTaxLimits();
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        RdesdLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "rdesd");
        // For thirdseason the start must be exactly the first date of its year. The end, compared
        // after DateUtils.getDayFirst, must match the September value that the version handler
        // builds.
        if ("thirdseason".equalsIgnoreCase(taxLimits[0])) {
            Date skssqq = DateUtils.getFirstDateOfYear(startDate);
            Date skssqz = DateUtils.addMonth(skssqq, 8);
            skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(skssqz));
            boolean ischeckresult = startDate.equals(skssqq);
            if (!ischeckresult) {
                this.getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "DiscountsInfoDeclarationEditMultiPlugin_9", "taxc-rdesd"));
                return ischeckresult;
            }
            ischeckresult = DateUtils.getDayFirst(endDate).equals(skssqz);
            if (!ischeckresult) {
                this.getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "DiscountsInfoDeclarationEditMultiPlugin_9", "taxc-rdesd"));
                return ischeckresult;
            }
            isvalid = Boolean.TRUE;
        } else {
            // Any other limit is checked by DateUtils.validDateRange with the limit name. A
            // failure shows the same range error and returns false.
            isvalid = DateUtils.validDateRange(taxLimits[0], startDate, endDate);
            if (!isvalid) {
                this.getView().showErrorNotification(ResManager.loadKDString("税款所属期起、税款所属期止不满足报表期限要求，请修改。", "DiscountsInfoDeclarationEditMultiPlugin_9", "taxc-rdesd"));
                return isvalid;
            }
        }
        // A valid range also needs a billstatus C ledger for the org, period and version in the
        // model. Otherwise the error names the org and the model's period, and false is returned.
        if (isvalid) {
            boolean f = isExistFzz(this.getModel().getDataEntity().getString("org" + ".id"));
            if (!f) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账。", "DiscountsInfoDeclarationEditMultiPlugin_10",
                                "taxc-rdesd"), this.getModel().getDataEntity().getString("org.name"), DateUtils.format(this.getModel().getDataEntity()
                                        .getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))));
                return f;
            }
        }
        return isvalid;
    }

    @Override
    public String getTaxType() {
        return null;
    }

    public String getTemplateType() {
        // Template type used by every declaration main query in this class and as the last part of
        // getUniKey.
        return "rdesd_yhmx";
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        //进行静态数计算
        calStaticData();
    }

    /**
     * 根据报表数据计算表头汇总字段
     */
    private void calStaticData() {
        // Parses the report snapshot kept under page cache key showData as a map from cell key to
        // value. Every cell that is missing or empty counts as 0. Commas are stripped before
        // parsing, so a value of 1,234.50 becomes 1234.50. Any other non-numeric text makes the
        // constructor throw NumberFormatException.
        Map map = JSONObject.parseObject((String) this.getPageCache().getAll().get("showData"), Map.class);
        BigInteger xmzs = new BigInteger(map.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl") != null &&
                !"".equalsIgnoreCase(map.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl").toString()) ?
                map.get("yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl").toString().replaceAll(",", "") : "0");
        BigDecimal kjjkcj = new BigDecimal(map.get("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je") != null &&
                !"".equalsIgnoreCase(map.get("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je").toString()) ?
                map.get("yhmxb_yxkcdyffydjtssrhdje#yhmxb_je").toString().replaceAll(",", "") : "0");
        BigDecimal kjjkce = new BigDecimal(map.get("yhmxb_jdnxsyfhdzjxccp#yhmxb_je") != null &&
                !"".equalsIgnoreCase(map.get("yhmxb_jdnxsyfhdzjxccp#yhmxb_je").toString()) ?
                map.get("yhmxb_jdnxsyfhdzjxccp#yhmxb_je").toString().replaceAll(",", "") : "0");
        BigDecimal kjjke = new BigDecimal(map.get("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je") != null &&
                !"".equalsIgnoreCase(map.get("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je").toString()) ?
                map.get("yhmxb_jyqndxsyfhdzjxccp#yhmxb_je").toString().replaceAll(",", "") : "0");
        // kjjkcje is the first amount minus the two others. For example, 1000 - 200 - 300 = 500.
        BigDecimal kjjkcje = kjjkcj.subtract(kjjkce).subtract(kjjke);
        BigDecimal jjje = new BigDecimal(map.get("yhmxb_bnyffyjjkcze#yhmxb_je") != null &&
                !"".equalsIgnoreCase(map.get("yhmxb_bnyffyjjkcze#yhmxb_je").toString()) ?
                map.get("yhmxb_bnyffyjjkcze#yhmxb_je").toString().replaceAll(",", "") : "0");
        // Writes the three header fields: xmzs as an integer count, the other two as decimals.
        this.getModel().setValue("xmzs", xmzs);
        this.getModel().setValue("kjjkcje", kjjkcje);
        this.getModel().setValue("jjje", jjje);
    }

    @Override
    protected Map<String, String> getBizParams() {
        HashMap<String, String> bizParamsMap = new HashMap(1);
        // The version is read from the view's page cache and sent as accountsettype, together with
        // the current bill number from the data entity.
        bizParamsMap.put("accountsettype", this.getView().getPageCache().get("version"));
        bizParamsMap.put("billno", this.getModel().getDataEntity().getString("billno"));
        return bizParamsMap;
    }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // Creates the extend-params map when the request has none, then merges in the biz params,
        // overwriting any existing keys of the same name.
        if (extendParams == null) {
            extendParams = new HashMap(1);
        }
        ((Map) extendParams).putAll(this.getBizParams());
        requestModel.setExtendParams((Map) extendParams);
        //设置取数参数
        if (requestModel.getRefresh()) {
            requestModel.getBusinessMap().putAll(getFetchConfigParams(requestModel));
        }
        if (requestModel.getBusinessMap() != null) {
            // Any business map that exists is tagged with draftpurpose nssb, whether or not the
            // request refreshes.
            requestModel.getBusinessMap().put("draftpurpose", "nssb");
        }

        return requestModel;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // The version is needed in the custom params: a missing one throws on toString. The bill
        // number may be absent and is then stored as null in both model and cache.
        this.getModel().setValue(VERSION, customParams.get(VERSION));
        this.getPageCache().put(VERSION, customParams.get(VERSION).toString());
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        this.getModel().setValue("billno", billno);
        this.getPageCache().put("billno", billno);
        return customParams;
    }

    protected QFilter getDeclareMainQueryParams() {
        // Version filter on accountsettype, read from the model, for declaration main lookups. An
        // empty version field throws on toString.
        String version = this.getModel().getValue(VERSION).toString();

        return new QFilter("accountsettype", "=", version);
    }

    private List<Long> getEnableTaxpayerOrg() {
        // Calls the tctb OrgService queryEnableOrgs and keeps the id of each returned org.
        List<Map<String, Object>> enableOrgs = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
                "queryEnableOrgs", new Object[]{ID, ""});
        List<Long> enableOrgIds = (List<Long>) (List) enableOrgs.stream().map(o -> o.get(ID)).collect(Collectors.toList());
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // Intersects with the permitted org ids only when permission data exists, the user lacks
        // all-org permission, and the permitted list is not empty. In every other case all enabled
        // orgs are kept.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            enableOrgIds.retainAll(hasPermOrgResult.getHasPermOrgs());
        }
        if (CollectionUtils.isEmpty(enableOrgIds)) {
            // An empty result becomes a fresh empty list.
            return new ArrayList<>();
        }
        return enableOrgIds;
    }

    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = this.getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
        String version = this.getPageCache().get(VERSION);
        // Key of org id, start, end, version and template type, joined by underscores. For org 100
        // and version V it reads 100_<start>_<end>_V_rdesd_yhmx. Org and version come from the
        // page cache, the dates from the model.
        return String.format("%s_%s_%s_%s_%s", orgId, skssq, skssz, version, getTemplateType());
    }

    protected boolean viewDialog() {
        return Boolean.FALSE;
    }

    @Override
    public void save() {
        // Saving first requires a billstatus C ledger for the org, period and version in the
        // model. Without one, an error names the org and period and the save stops.
        boolean existFzz = isExistFzz(this.getModel().getDataEntity().getString("org" + ".id"));
        if (!existFzz) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账。", "DiscountsInfoDeclarationEditMultiPlugin_11"
                            , "taxc-rdesd"), this.getModel().getDataEntity().getString("org" + ".name"), DateUtils.format(this.getModel().getDataEntity()
                                    .getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz"))));
            return;
        }
        // For version hsqj, the child page's cached showData must hold the cell
        // yhmxb_jjkcbljff#yhmxb_jczl. An empty value or the string 0 blocks the save.
        if ("hsqj".equals(this.getModel().getDataEntity().getString(VERSION))) {
            IPageCache childPagecache = super.getChildPageCache();
            Map<String, String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);
            if (ObjectUtils.isEmpty(showAllMap.get("yhmxb_jjkcbljff#yhmxb_jczl")) || "0".equals(showAllMap.get("yhmxb_jjkcbljff#yhmxb_jczl"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("加计扣除比例及计算方法不能为空。", "DiscountsInfoDeclarationEditMultiPlugin_12", "taxc-rdesd"));
                return;
            }
        }
        super.save();
    }

    //根据组织、申报属期查询单据是否存在存在使用原单号，不存在重新生成单号
    private String getBillNumber(String skssqq, String sksqz) {
        // The org id is read from the model, and the dates are passed as the formatted strings the
        // callers build. A non-null match contributes its billno directly.
        DynamicObject dynamicObject = checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable()
                , this.getModel().getDataEntity().getString("org" + ".id"), this.getTemplateType(), skssqq, sksqz, this.getDeclareMainQueryParams());
        String cnumber = null;
        if (dynamicObject != null) {
            cnumber = dynamicObject.getString("billno");
        } else {
            cnumber = createNumber();
        }
        return cnumber;
    }

    private String createNumber() {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rdesd_yhmxb_query_list");
        // readNumber reads the next number for rdesd_yhmxb_query_list from the code rule service.
        String number = codeRuleService.readNumber("rdesd_yhmxb_query_list", dynamicObject, null);
        boolean exists = QueryServiceHelper.exists("rdesd_yhmxb_query_list", new QFilter[]{new QFilter("billno", "=", number)});
        // If that billno is already used, getNumber is called and readNumber is asked again. That
        // second number is returned without another existence check.
        if (exists) {
            codeRuleService.getNumber("rdesd_yhmxb_query_list", dynamicObject, null);
            number = codeRuleService.readNumber("rdesd_yhmxb_query_list", dynamicObject, null);
        }
        return number;
    }

    /**
     * 查询申报主表记录
     *
     * @param maintable
     * @param orgid
     * @param type
     * @param startDate
     * @param endDate
     * @param qFilter
     * @return
     */
    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate, QFilter qFilter) {
        //查询申报表
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, getDeclareMainQueryParams());
    }

    /**
     * Builds the map from cell key to amount for a refreshing request, in stages that each add to
     * or overwrite earlier keys: expense ledger, payable ledger, carried history, direct
     * indicators, then rule-engine results. With no request or no period dates an empty map is
     * returned.
     */
    private Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        //参数进行封装
        Map<String, String> businessMap = new HashMap<>(12);
        if (!ObjectUtils.isEmpty(requestModel) && !ObjectUtils.isEmpty(requestModel.getSkssqq()) && !ObjectUtils.isEmpty(requestModel.getSkssqz())) {
            DynamicObject templateObject =
                    MultiDiTemplateHelper.getTemplateByConfig(requestModel.getModelId(), requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
                            DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()));//取出正确的模板
            // Resolves the template that applies to the request's model, type, org and period. Its
            // id scopes both the fetch-rule query and the rule engine.
            Long templateId = templateObject.getLong("id");
            //得到sql需要的条件模板
            QFilter templateIdQ = new QFilter("template", "=", templateId);
            DynamicObjectCollection col = QueryServiceHelper
                    .query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[]{templateIdQ});
            List<Long> formulaList = col.stream().map(o1 -> o1.getLong("formula")).collect(Collectors.toList());
            QFilter idQ = new QFilter(ID, "in", formulaList);
            QFilter dataTypeQ = new QFilter("datatype", "=", "number");
            // Keeps only fetch rules of the template whose data type is number and whose formula
            // starts with {P[.
            QFilter formulaQ = new QFilter("formula", "like", "{P[%");
            DynamicObjectCollection ruleFetchCol =
                    QueryServiceHelper.query("tpo_rule_fetch", "name,formula", new QFilter[]{idQ, formulaQ, dataTypeQ});
            // Rules whose name is a positive integer count as cost item ids. The name may have an
            // optional plus sign and no leading zero, so 12 or +7 qualify but 0 or 012 do not.
            // These ids filter the cost column below.
            List<Long> ids = ruleFetchCol.stream().filter(row -> isPositiveInteger("^\\+{0,1}[1-9]\\d*", row.getString("name"))).map(o1 -> o1.getLong("name"))
                    .collect(Collectors.toList());
            //成本科目
            Map<Long, String> cellitemMap = new HashMap<>(12);
            for (DynamicObject rule : ruleFetchCol) {
                if (isPositiveInteger("^\\+{0,1}[1-9]\\d*", rule.getString("name"))) {
                    Long ruleKey = rule.getLong("name");
                    if (ids.contains(ruleKey)) {
                        String formula = rule.getString("formula");
                        // A formula such as {P[abc]} loses its first three characters and is cut
                        // at ]}. That leaves abc as the report cell key for that cost id.
                        String[] mul = formula.substring(3).split("]}");//得到[成本科目]
                        cellitemMap.put(ruleKey, mul[0]);
                    }
                }
            }
            QFilter qFilter = new QFilter("org", "=", requestModel.getOrgId()).and(new QFilter("skssqq", "=",
                    DateUtils.stringToDate2(requestModel.getSkssqq()))).and(new QFilter("skssqz", "=",
                    DateUtils.stringToDate2(requestModel.getSkssqz())));
            DynamicObjectCollection hzEntityList =
                    QueryServiceHelper.query("rdesd_fzz_hz_entity", "org,sbxm,wcqk,zclx", qFilter.toArray());
            //汇总分录中的申报项目
            List<Long> sbxmIds = hzEntityList.stream().map(m -> m.getLong("sbxm")).distinct().collect(Collectors.toList());
            //申报项目与完成情况的对应关系
            Map<Long, String> sbxmIdWcqkMap =
                    hzEntityList.stream().collect(Collectors.toMap(m -> m.getLong("sbxm"), n -> n.getString("wcqk"), (k1, k2) -> k1));
            //发生支出辅助账的取数条件
            QFilter orgQfilter = new QFilter("taxorg", "=", requestModel.getOrgId());
            QFilter costQfilter = new QFilter("cost", "in", ids);
            QFilter skssqqQfilter = new QFilter("skssqq", "=", DateUtils.stringToDate2(requestModel.getSkssqq()));
            QFilter skssqzQfilter = new QFilter("skssqz", "=", DateUtils.stringToDate2(requestModel.getSkssqz()));
            // The same five filters are used for both the expense ledger and the payable ledger,
            // so both read the same org, cost items, exact period and projects.
            QFilter sbxmQfilter = new QFilter("sbxm", "in", sbxmIds);
            // 会计未完成不填报
            DataSet dataSet =
                    QueryServiceHelper.queryDataSet("discountsInfo-fthz" + System.currentTimeMillis(), "rdesd_fzz_fthz",
                            "cost,ftamount,paytype,sbxm",
                            new QFilter[]{orgQfilter, costQfilter, skssqqQfilter, skssqzQfilter, sbxmQfilter}, null);
            //获取发生支出当期费用明细。
            for (Row row : dataSet) {
                // 过滤会计未完成的
                Long sbxm = row.getLong("sbxm"); //获取申报项目
                // Capital-type rows are skipped when their project's wcqk equals the resource text
                // loaded for 未完成. All other rows count.
                if ("capital".equals(row.getString("paytype"))
                        && ResManager.loadKDString("未完成", "DiscountsInfoDeclarationEditMultiPlugin_14", "taxc-rdesd").equals(sbxmIdWcqkMap.get(sbxm))) {
                    continue;
                }
                // Amounts for the same cell add up: rows of 100.00 and 50.50 give 150.50. A cost
                // id without a mapped cell adds under the key null.
                String key = cellitemMap.get(row.getLong("cost"));
                String value = businessMap.get(key) == null ? row.getString("ftamount") :
                        String.valueOf(new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("ftamount")));
                businessMap.put(key, value);
            }
            // The dataset is closed after iteration. The second dataset below is read with hasNext
            // and next and closed the same way.
            dataSet.close();
            //应付台账辅助账的取数条件
            DataSet yftDaset =
                    QueryServiceHelper.queryDataSet("discountsInfo-yft" + System.currentTimeMillis(), "rdesd_fzzmx_yft",
                            "sbxm,paytype,cost,balancelocalcurrency",
                            new QFilter[]{orgQfilter, costQfilter, skssqqQfilter, skssqzQfilter, sbxmQfilter}, null);
            //获取未付当期费用明细。
            while (yftDaset.hasNext()) {
                Row row = yftDaset.next();
                Long sbxm = row.getLong("sbxm"); //获取申报项目
                // Payable rows use balancelocalcurrency and the same completion skip, and are
                // added onto any total the expense ledger produced for that cell.
                if ("capital".equals(row.getString("paytype"))
                        && ResManager.loadKDString("未完成", "DiscountsInfoDeclarationEditMultiPlugin_14", "taxc-rdesd").equals(sbxmIdWcqkMap.get(sbxm))) {
                    continue;
                }
                String key = cellitemMap.get(row.getLong("cost"));
                if (businessMap.containsKey(key)) {
                    BigDecimal newValue = new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("balancelocalcurrency"));
                    businessMap.put(key, newValue.toString());
                } else {
                    businessMap.put(key, row.getString("balancelocalcurrency"));
                }
            }
            yftDaset.close();
            // 新增会计未完成结转当期金额。
            logger.info("当期费用明细：{}", SerializationUtils.toJsonString(businessMap));
            // History amounts for unfinished capital items come keyed by cost id. They are
            // remapped to cell keys and added onto the current totals, or inserted when the cell
            // has no total yet.
            Map<String, String> histroyMap =
                    getNotFinishCapitalHistroyMap(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqq()),
                            DateUtils.stringToDate2(requestModel.getSkssqz()), ids, cellitemMap);
            logger.info("追溯费用明细：{}", SerializationUtils.toJsonString(histroyMap));
            for (Map.Entry<String, String> entry : histroyMap.entrySet()) {
                if (businessMap.containsKey(entry.getKey())) {
                    BigDecimal newValue = new BigDecimal(entry.getValue()).add(new BigDecimal(businessMap.get(entry.getKey())));
                    businessMap.put(entry.getKey(), newValue.toString());
                } else {
                    businessMap.put(entry.getKey(), new BigDecimal(entry.getValue()).toString());
                }
            }
            // Rules with non-numeric names are direct indicators handled by name. Names outside
            // the five cases fall through the switch and are ignored.
            List<String> numbers =
                    ruleFetchCol.stream().filter(row -> !isPositiveInteger("^\\+{0,1}[1-9]\\d*", row.getString("name"))).map(o1 -> o1.getString("name"))
                            .collect(Collectors.toList());
            //直接取数指标处理
            for (String number : numbers) {
                switch (number) {
                    case "yhmxb_bnkxsyffyjjkcxmsl#yhmxb_xmsl": //本年可享受研发费用加计扣除项目数量
                        getBnkxsyffyjjkcxmsl(businessMap, requestModel, number);
                        break;
                    case "yhmxb_bnfyhje#yhmxb_je": //本年费用化金额
                        getBnfyhje(businessMap, requestModel, number);
                        break;
                    case "yhmxb_bnxcwxzctxe#yhmxb_je": // 本年新增资产的加计扣除额
                        getBnxcwxzctxe(businessMap, requestModel, number);
                        break;
                    case "yhmxb_yqndxcwxzcbntxe#yhmxb_je":// 以前年度资产的本年加计扣除额
                        getYqndxcwxzcbntxe(businessMap, requestModel, number);
                        break;
                    case "yhmxb_jjkcbl#yhmxb_je":// 加计扣除比例
                        getjjkcbl(businessMap, requestModel, number);
                        break;
                }
            }
            //按取数规则重新计算报表项目
            QFilter accessWhereFilter = new QFilter("enable", "=", Boolean.TRUE).and("reporttype", "=", "yfjjyhmxb");
            QFilter sharingPlanWhereFilter = new QFilter("enable", "=", Boolean.TRUE);
            Map<String, String> fetchMap = new HashMap(8);
            RuleEngineParamDto paramDto =
                    new RuleEngineParamDto(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqq()),
                            DateUtils.stringToDate2(requestModel.getSkssqz()), templateId, accessWhereFilter, sharingPlanWhereFilter,
                            ImmutableBiMap.of("originalSkssqq", DateUtils.stringToDate2(requestModel.getSkssqq())));
            RdesdDraftCalculateServiceImpl service = new RdesdDraftCalculateServiceImpl();
            List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
            ruleFetchMainDtoList.forEach(row1 -> row1.getRuleFetchCellSummaryList().forEach(cell -> {
                if (StringUtil.isNotEmpty(cell.getReportItem())) {
                    // Each summary cell that has a report item is rounded HALF_UP to 2 places, so
                    // 12.345 becomes 12.35.
                    fetchMap.put(cell.getReportItem(), String.valueOf(cell.getAmount().setScale(2, RoundingMode.HALF_UP)));
                }
            }));
            // putAll runs last, so rule-engine results replace any earlier ledger or indicator
            // value for the same key.
            businessMap.putAll(fetchMap);
        }
        return businessMap;
    }

    /**
     * 获取会计未完成的追溯费用
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param ids
     * @param cellitemMap
     * @return
     */
    private Map<String, String> getNotFinishCapitalHistroyMap(Long orgId, Date startDate, Date endDate, List<Long> ids, Map<Long, String> cellitemMap) {
        // Cost ids without a cell mapping all end up under key null. Cost ids that share a cell
        // keep only the last value put, because plain put is used here and the summing happens in
        // the caller.
        Map<Long, String> histroyMap =
                FzzEditUtils.getNotFinishCapitalHistroyMap(orgId, startDate, endDate, ids, "cost");
        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<Long, String> entry : histroyMap.entrySet()) {
            map.put(cellitemMap.get(entry.getKey()), entry.getValue());
        }
        return map;
    }

    private void getjjkcbl(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        //按各扣除率在属期内的有效月数加权计算加计扣除比例
        QFilter orgQ = new QFilter("taxorg", "in", requestModel.getOrgId());
        // Loads the deduction-rate setting for the org. Without a setting the cell is left unset.
        // With a setting but no entries the cell is also left unset.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_deduction_rate",
                "org,entryentity.rate,entryentity.datestart,entryentity.dateend", new QFilter[]{orgQ});
        if (dynamicObject != null) {
            Date skssqq = DateUtils.stringToDate2(requestModel.getSkssqq());
            Date skssqz = DateUtils.stringToDate2(requestModel.getSkssqz());
            DynamicObjectCollection colls = dynamicObject.getDynamicObjectCollection("entryentity");
            try {
                if (!colls.isEmpty()) {
                    int monthly = 0;
                    BigDecimal summary = new BigDecimal(0);
                    for (DynamicObject coll : colls) {
                        // Traced case by case, an entry is skipped when it starts on or after the
                        // period end or ends on or before the period start. An entry starting on
                        // the period start day or overlapping the period is kept.
                        if (((!coll.getDate("datestart").before(skssqq) && !DateUtils.format(coll.getDate("datestart")).equals(DateUtils.format(skssqq)))
                                || (coll.getDate("dateend") != null && !coll.getDate("dateend").after(skssqq))) && ((!coll.getDate("datestart").after(skssqq)
                                || !coll.getDate("datestart").before(skssqz)) || (coll.getDate("dateend") != null && !coll.getDate("dateend")
                                        .after(coll.getDate("datestart"))))) {
                            continue;
                        }
                        Date datestart = coll.getDate("datestart");
                        // Clips the entry to the period. A start before or on the period start day
                        // counts from the period start, and an end after the period end counts up
                        // to it.
                        if (coll.getDate("datestart").before(skssqq)
                                || DateUtils.format(coll.getDate("datestart")).equals(DateUtils.format(skssqq))) {
                            datestart = skssqq;
                        }
                        Date dateend = coll.getDate("dateend");
                        // A kept entry with no end date makes after() throw here. The catch turns
                        // that into the rate-maintenance business error.
                        if (coll.getDate("dateend").after(skssqz)) {
                            dateend = skssqz;
                        }
                        // Months are counted inclusively from month numbers only. A rate starting
                        // in March within a January-to-December period adds 12 - 3 + 1 = 10
                        // months.
                        monthly += DateUtils.getMonthOfDate(dateend) - DateUtils.getMonthOfDate(datestart) + 1;
                    }
                    // The second pass weights each kept rate by its months over the total,
                    // rounding each term to 2 places. Rates 1.75 for 3 months and 2.00 for 9
                    // months give 0.44 + 1.50 = 1.94.
                    for (DynamicObject coll : colls) {
                        if (((!coll.getDate("datestart").before(skssqq) && !DateUtils.format(coll.getDate("datestart")).equals(DateUtils.format(skssqq)))
                                || (coll.getDate("dateend") != null && !coll.getDate("dateend").after(skssqq))) && ((!coll.getDate("datestart").after(skssqq)
                                || !coll.getDate("datestart").before(skssqz)) || (coll.getDate("dateend") != null && !coll.getDate("dateend")
                                        .after(coll.getDate("datestart"))))) {
                            continue;
                        }
                        Date datestart = coll.getDate("datestart");
                        if (coll.getDate("datestart").before(skssqq)
                                || DateUtils.format(coll.getDate("datestart")).equals(DateUtils.format(skssqq))) {
                            datestart = skssqq;
                        }
                        Date dateend = coll.getDate("dateend");
                        if (coll.getDate("dateend").after(skssqz)) {
                            dateend = skssqz;
                        }
                        int month = (DateUtils.getMonthOfDate(dateend) - DateUtils.getMonthOfDate(datestart) + 1);
                        summary = summary.add(coll.getBigDecimal("rate")
                                .multiply(new BigDecimal(month)).divide(new BigDecimal(monthly),2, BigDecimal.ROUND_HALF_UP));
                    }
                    // If no entry is kept, neither loop adds anything and the cell is written as
                    // 0.
                    businessMap.put(number, summary.toString());
                }
            } catch (Exception e) {
                // Any exception raised while computing, such as a missing date, is rethrown as a
                // business error asking to maintain a correct deduction rate.
                throw new KDBizException(ResManager.loadKDString("请维护正确的研发加计扣除率。", "DiscountsInfoDeclarationEditMultiPlugin_13", "taxc-rdesd"));
            }

        }
    }

    private void getYqndxcwxzcbntxe(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        // flag 1 selects assets whose startdate is before the period start.
        getxcwxzctxe(businessMap, requestModel, number, 1);
    }

    private void getBnxcwxzctxe(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        // flag 0 selects assets whose startdate falls within the period, both ends included.
        getxcwxzctxe(businessMap, requestModel, number, 0);
    }

    private void getxcwxzctxe(Map<String, String> businessMap, DeclareRequestModel requestModel, String number, int flag) {
        List<Long> orgsList = new ArrayList<>(12);
        orgsList.add(requestModel.getOrgId());
        // Expands the requesting org through the org relation map. The result is the list stored
        // under key <orgId>_10, and Map.get gives null when that key is absent.
        List<Long> orgListByRelation = getOrgListByRelation(orgsList, null, null);
        QFilter orgQ = new QFilter("taxorg", "in", orgListByRelation);
        QFilter dateQ = null;
        if (flag == 1) {
            dateQ = new QFilter("startdate", "<", DateUtils.stringToDate2(requestModel.getSkssqq()));
        } else {
            dateQ = new QFilter("startdate", ">=", DateUtils.stringToDate2(requestModel.getSkssqq()))
                    .and(new QFilter("startdate", "<=", DateUtils.stringToDate2(requestModel.getSkssqz())));
        }
        // Only assets flagged rdaddition 1 and enable 1 in tdm_asset_data are considered.
        QFilter yfjiQ = new QFilter("rdaddition", "=", "1");
        QFilter enableQ = new QFilter("enable", "=", "1");
        DynamicObjectCollection assets =
                QueryServiceHelper.query("tdm_asset_data", "id,assetcode,taxorg", new QFilter[]{orgQ, dateQ, yfjiQ, enableQ});
        if (!CollectionUtils.isEmpty(assets)) {
            //按组织归集资产编码
            Map<String, List<String>> assetMap = new HashMap<>(12);
            // Groups asset codes by the string form of their taxorg, so ledger rows can later be
            // matched as an org and asset-code pair.
            for (DynamicObject asset : assets) {
                String orgKey = asset.getString("taxorg");
                String id = asset.getString("assetcode");
                if (assetMap.containsKey(orgKey)) {
                    List<String> list = assetMap.get(orgKey);
                    list.add(id);
                    assetMap.put(orgKey, list);
                } else {
                    List<String> aids = new ArrayList<>(12);
                    aids.add(id);
                    assetMap.put(orgKey, aids);
                }
            }
            Set<String> assetNumbers = assets.stream().map(o1 -> o1.getString("assetcode")).collect(Collectors.toSet());
            // The ledger query filters taxcorg by the requesting org alone and spans the first
            // date of the end date's year through the last date of the end date's month.
            QFilter orgQfilter = new QFilter("taxcorg", "in", orgsList);
            QFilter periodQfilter =
                    new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(requestModel.getSkssqz())));
            periodQfilter.and(new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfYear(DateUtils.stringToDate2(requestModel.getSkssqz()))));
            QFilter asssetQfilter = new QFilter("assetcode", "in", assetNumbers);
            DynamicObjectCollection diffs =
                    QueryServiceHelper.query("rdesd_kjjkc_taxctx", "taxcorg,org,assetcode,taxcurrentkjjamount",
                            new QFilter[]{orgQfilter, periodQfilter, asssetQfilter});
            if (!CollectionUtils.isEmpty(diffs)) {
                BigDecimal summary = new BigDecimal(0);
                for (DynamicObject diff : diffs) {
                    String org = diff.getString("org");
                    String assetdata = diff.getString("assetcode");
                    // A row counts only when its org column and asset code form a pair found among
                    // the selected assets.
                    if (assetMap.containsKey(org) && assetMap.get(org).contains(assetdata)) {
                        summary = summary.add(diff.getBigDecimal("taxcurrentkjjamount"));
                    }
                }
                // With no selected assets or no ledger rows, the cell is left unset rather than
                // written as 0.
                businessMap.put(number, summary.toString());
            }
        }
    }

    private void getBnfyhje(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        // Writes two cells from one rdesd_fzz_hz_info row for the org and exact period: fyhjjkcxj
        // into the requested cell and zbhjjkcxj into yhmxb_bnzbhje#yhmxb_je. No row leaves both
        // unset.
        QFilter orgQfilter = new QFilter("org", "=", requestModel.getOrgId());
        QFilter skssqqQfilter = new QFilter("skssqq", "=", DateUtils.stringToDate2(requestModel.getSkssqq()));
        QFilter skssqzQfilter = new QFilter("skssqz", "=", DateUtils.stringToDate2(requestModel.getSkssqz()));
        DynamicObject rdesd =
                QueryServiceHelper.queryOne("rdesd_fzz_hz_info", "fyhjjkcxj,zbhjjkcxj",
                        new QFilter[]{orgQfilter, skssqqQfilter, skssqzQfilter});
        if (rdesd != null) {
            businessMap.put(number, rdesd.getString("fyhjjkcxj"));
            businessMap.put("yhmxb_bnzbhje#yhmxb_je", rdesd.getString("zbhjjkcxj"));
        }
    }

    private void getBnkxsyffyjjkcxmsl(Map<String, String> businessMap, DeclareRequestModel requestModel, String number) {
        QFilter orgQfilter = new QFilter("org", "=", requestModel.getOrgId());
        QFilter skssqqQfilter = new QFilter("skssqq", "=", DateUtils.stringToDate2(requestModel.getSkssqq()));
        QFilter skssqzQfilter = new QFilter("skssqz", "=", DateUtils.stringToDate2(requestModel.getSkssqz()));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_fzz_zc", "sbxm",
                new QFilter[]{orgQfilter, skssqqQfilter, skssqzQfilter});
        // Collects the distinct declared projects from rdesd_fzz_zc for the org and period. The
        // count then keeps only projects that are enabled with status C, so 3 ledger rows over 2
        // projects, one of them disabled, give 1.
        Set<Long> sbxms = dynamicObjects.stream().map(o1 -> o1.getLong("sbxm")).collect(Collectors.toSet());
        DynamicObjectCollection objects = QueryServiceHelper.query("rdesd_sbxmxx", "id",
                new QFilter[]{new QFilter("id", "in", sbxms).and("enable", "=", Boolean.TRUE).and("status", "=", "C")});
        // A null query result is written as 0, and an empty one also ends as 0 through size.
        if (objects != null) {
            businessMap.put(number, String.valueOf(objects.size()));
        } else {
            businessMap.put(number, String.valueOf(0));
        }
    }

    private List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz) {
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        // Only the first org is used. The lookup key is its id followed by _10, so org 100
        // resolves entry 100_10. The dates are passed through, and getxcwxzctxe passes null for
        // both.
        StringBuilder sb = new StringBuilder(orgList.get(0).toString()).append("_").append(10);
        return orgRelationMap.get(sb.toString());
    }

    private boolean isPositiveInteger(String regex, String orginal) {
        return isMatch(regex, orginal);
    }

    private boolean isMatch(String regex, String orginal) {

        // Null or blank input returns false. Otherwise the pattern is compiled on each call and
        // matches() requires the whole string to match.
        if (orginal == null || orginal.trim().equals("")) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher isNum = pattern.matcher(orginal);
        return isNum.matches();
    }
}
