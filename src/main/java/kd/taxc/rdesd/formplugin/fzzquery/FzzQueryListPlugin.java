/*
 * Acts as the list plugin for rd draft records: getEntityName hands "rdesd_draft_main" to the
 * parent mutex-lock plugin. It shows the start-date column as a start–end period in the user's
 * date format. It fills the tax-organization common filter with a default value and choices from
 * FzzQueryUtils. Before querying, it rewrites the filters: the first start-date nest becomes an
 * end-date test, several start-date filters are merged into one, and an organization-permission
 * filter is added when the user set none. Six operations are gated by a license check. Both "new"
 * and a hyperlink click open the create form rdesd_fzz_create in a new main tab: "new" with empty
 * organization and period, the link with the clicked draft's values.
 */
package kd.taxc.rdesd.formplugin.fzzquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;
import kd.taxc.rdesd.formplugin.AbstractListOperationMutexLockPlugin;

public class FzzQueryListPlugin extends AbstractListOperationMutexLockPlugin {
    /**
     * Used only to log formatting failures in packageData.
     */
    private static Log logger = LogFactory.getLog(FzzQueryListPlugin.class);
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String TAX_ORG = "taxorg";
    private static final String RDESD_DRAFT_MAIN = "rdesd_draft_main";
    /**
     * SKSSQQ, SKSSQZ and ORGID_KEY are the custom-parameter keys that the create form receives
     * from both openers below.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORGID_KEY = "orgid";
    private static final String RDESD_FZZ_CREATE = "rdesd_fzz_create";

    /**
     * Runs per cell but changes only the startdate column, whose text becomes "start-end", both
     * parts in the current user's date format.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if (Objects.equals(START_DATE, columnDesc.getKey())) {
            try {
                String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
                String skssqq = DateUtils.format(data.getDate(START_DATE), dateFormat);
                String skssqz = DateUtils.format(data.getDate(END_DATE), dateFormat);
                e.setFormatValue(skssqq + "-" + skssqz);
            } catch (Exception ex) {
                // Any failure is only logged, so the cell keeps its default display.
                logger.error("FzzQueryListPlugin packageData cause exption", ex);
            }
        }
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        // 获取有权限组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgResult, true);
        getPageCache().put("orgList", SerializationUtils.toJsonString(col));
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Only the common filter on taxorg.name is changed: it gets a single default
            // organization, or none when getDefaultOrg returns a blank.
            if (Objects.equals(TAX_ORG + ".name", filterColumn.getFieldName())) {
                CommonFilterColumn filter = (CommonFilterColumn) filterColumn;
                String defaultOrg = FzzQueryUtils.getDefaultOrg(this.getView());
                filter.setDefaultValues(StringUtils.isNotBlank(defaultOrg)? Collections.singletonList(defaultOrg): new ArrayList<>());
                filter.setComboItems(FzzQueryUtils.getComboItems( this.getView()));
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // A null filter list is treated as empty.
        List<QFilter> qFilters = e.getQFilters()==null? new ArrayList<>(): e.getQFilters();
        //首个startdate过滤的嵌套条件改为按enddate过滤
        for (QFilter qFilter : qFilters) {
            if(!START_DATE.equals(qFilter.getProperty())){
                continue;
            }
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if(!CollectionUtils.isEmpty(qFilterNests)){
                qFilterNests.get(0).getFilter().__setProperty(END_DATE);
            }
            break;
        }
        //合并多个startdate过滤
        List<QFilter> timeFilterList = qFilters.stream().filter(m -> START_DATE.equalsIgnoreCase(m.getProperty())).collect(Collectors.toList());
        if (timeFilterList.size() > 1) {
            QFilter qFilter = timeFilterList.get(0);
            for (int i = 1; i < timeFilterList.size(); i++) {
                qFilter.and(timeFilterList.get(i));
            }
            qFilters.removeAll(timeFilterList);
            qFilters.add(qFilter);
        }
        // 过滤出当前用户有权限的纳税主体
        Optional<QFilter> orgOptional = qFilters.stream().filter(s -> s.getProperty().startsWith(TAX_ORG + ".")).findFirst();
        if(!orgOptional.isPresent()){
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgs = hasPermOrgResult.getHasPermOrgs();
                qFilters.add(new QFilter( TAX_ORG+".id", "in", orgs));
            }
        }
    }

    /**
     * 新增、删除、提交、审核等操作前进行许可校验
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations outside the six keys, and sources that are not AbstractOperate, return before
        // super, so the parent's handling is skipped for them as well.
        Object source = args.getSource();
        if (!(source instanceof AbstractOperate)) {
            return;
        }
        String operateKey = ((AbstractOperate)source).getOperateKey();
        if (Stream.of("new", "delete", "submit", "unsubmit", "audit", "unaudit").noneMatch(p -> p.equals(operateKey))) {
            return;
        }
        // When the license check fails, the operation is cancelled and super is not called.
        if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    /**
     * 继承父类后,需要实现此方法
     */
    @Override
    protected String getEntityName() {
        return RDESD_DRAFT_MAIN;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // "new" opens the create form with the organization and both period keys present but null,
        // so nothing is preset.
        if ("new".equals(operateKey)) { //新增时打开辅助账创建页面，组织与属期不预设
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, null);
            customParams.put(SKSSQQ, null);
            customParams.put(SKSSQZ, null);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(RDESD_FZZ_CREATE);
            // The list page is set as the parent of the new tab.
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * 自定义辅助账另存列表界面主列表超链接事件
     * **/
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default link action stops the standard bill from opening, so only the
        // create form below is shown.
        args.setCancel(true);
        // The initial capacity of 8 covers the four entries put below.
        Map<String,Object> customParams = new HashMap(8);
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The clicked row's draft is reloaded by primary key to read its tax organization and
        // period.
        DynamicObject clickedDynamicObject = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),RDESD_DRAFT_MAIN);
        customParams.put(ORGID_KEY, clickedDynamicObject.getDynamicObject(TAX_ORG).getString("id"));
        // Dates are passed as yyyy-MM-dd strings. "isHyperLinkClick"="Y" tells the create form the
        // call came from a link, unlike the "new" path.
        customParams.put(SKSSQQ, DateUtils.format(clickedDynamicObject.getDate(START_DATE), "yyyy-MM-dd"));
        customParams.put(SKSSQZ, DateUtils.format(clickedDynamicObject.getDate(END_DATE), "yyyy-MM-dd"));
        customParams.put("isHyperLinkClick","Y");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(RDESD_FZZ_CREATE);
        param.setParentPageId(this.getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

}
