/*
 * Drives the research project information form by limiting F7 choices for project and tax
 * organization, filling a default tax organization on a new bill, and linking intellectual
 * property records to the entry grid. Both the org picker and the default org draw on the tax
 * organization list from getAllTaxOrgIds. After the "xzzscq" operation succeeds, a multi-select
 * list of IPR records is opened. It is filtered by validity, yfxmxx equal to 0, the bill's org and
 * the ids already in the grid. Its closing callback appends the chosen records as new entry rows.
 */
package kd.taxc.rdesd.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 研发项目信息
 */
public class DevelopProjectMessFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 关联知识产权
     */
    private static final String INTELLECTUAL_PROPERTY_OPERATE_KEY = "xzzscq";

    /**
     * 关联知识产权标识
     */
    private static final String CHOOSE_INTELLECTUAL_PROPERTY_ACTION_ID = "chooseZscq";

    /**
     * 是否初始化新增默认数据
     */
    private static final String IS_INIT = "is_init";

    /**
     * Both base data fields share this plugin as listener, so beforeF7Select dispatches on the
     * field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseproject = this.getControl("baseproject");
        baseproject.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The page cache flag makes the default org logic run once per page. It is set before the
        // org lookup, so a failed lookup is not retried on later new-data events.
        String isInit = getPageCache().get(IS_INIT);
        if(StringUtils.isEmpty(isInit)){
            getPageCache().put(IS_INIT,"Y");

            String defaultOrg = this.getDefaultOrg();
            // Null means neither the current org nor any permitted org node is in the tax org
            // list; the org field is left empty.
            if(null == defaultOrg){
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往配置或联系管理员。", "DevelopProjectMessFormPlugin_2", "taxc-rdesd", new Object[0]));
                return;
            }

            Long orgId = Long.parseLong(defaultOrg);
            this.getModel().setValue("org", orgId);
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // Every imported row gets datasource "1", replacing any value in the source data.
        sourceData.put("datasource", "1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // For "jzyf" or "hzyf" project types, hzf becomes required. This runs on any property
        // change, and for any other type the flag is cleared again.
        if ("jzyf".equals(this.getModel().getValue("xmle")) || "hzyf".equals(this.getModel().getValue("xmle"))) {
            FieldEdit xmlx = this.getControl("hzf");
            xmlx.setMustInput(true);
        } else {
            FieldEdit xmlx = this.getControl("hzf");
            xmlx.setMustInput(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Project choices depend on the bill's org, so a missing org cancels the F7 with an error
        // instead of opening the list.
        if (StringUtils.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), "baseproject")) {
            // 获取当前单据所属的组织
            if(this.getModel().getValue("org") == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税务组织。", "DevelopProjectMessFormPlugin_3", "taxc-rdesd", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The org field holds a base data object; its id feeds the platform's base data filter
            // for bd_project.
            long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            // 获取过滤条件
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
            // 设置项目过滤条件
            beforeF7SelectEvent.addCustomQFilter(filter);
        } else if (StringUtils.equalsIgnoreCase(name, "org")) {
            List<Long> allTaxOrgList = getAllTaxOrgIds();
            QFilter filter;
            // With no tax orgs, an id-is-null filter is used, so the picker matches only rows
            // whose id is null.
            if (CollectionUtils.isEmpty(allTaxOrgList)) {
                filter = new QFilter("id", QCP.is_null, null);
            } else {
                filter = new QFilter("id", "in", allTaxOrgList);
            }
            beforeF7SelectEvent.addCustomQFilter(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // 关联知识产权
        if(INTELLECTUAL_PROPERTY_OPERATE_KEY.equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()){
            ListShowParameter parameter = ShowFormHelper.createShowListForm("tdm_high_tech_ipr", true, 2);
            parameter.setCaption(ResManager.loadKDString("选择知识产权信息", "DevelopProjectMessFormPlugin_4", "taxc-rdesd", new Object[0]));
            parameter.getListFilterParameter().getQFilters().add(new QFilter("isvalidipr", QCP.equals, "1"));
            parameter.getListFilterParameter().getQFilters().add(new QFilter("yfxmxx", QCP.equals, 0L));
            DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
            // A missing org becomes 0, so the taxorg filter still gets a value.
            Long orgId = org1 == null ? 0L: org1.getLong("id");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("taxorg", QCP.equals, orgId));
            // Ids already linked in the grid are excluded so a record is not offered twice for
            // this bill. The not-in filter is added only when the grid has rows.
            List<Object> ids = getModel().getEntryEntity("entryentity").stream().map(s -> s.get("gxzscq.id")).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(ids)){
                parameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.not_in, ids));
            }
            // The action id ties the returned selection to closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this,CHOOSE_INTELLECTUAL_PROPERTY_ACTION_ID));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Return data is checked for null and the action id must match before any rows are added.
        if(returnData != null && CHOOSE_INTELLECTUAL_PROPERTY_ACTION_ID.equals(evt.getActionId())){
            // The count is read before rows are added, so new values land after existing rows;
            // with 3 rows and 2 selections, rows 3 and 4 receive the chosen ids.
            int count = this.getModel().getEntryRowCount("entryentity");
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            IDataModel model = this.getModel();
            // Values are set between beginInit and endInit, and the grid is then refreshed
            // explicitly with updateView.
            model.beginInit();
            getModel().batchCreateNewEntryRow("entryentity", selectedRows.size());
            for (int i = 0; i < selectedRows.size(); i++) {
                getModel().setValue("gxzscq", selectedRows.get(i).getPrimaryKeyValue(), i + count);
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    private String getDefaultOrg() {
        // The user's current org is tried first; failing that, the permitted org tree for this app
        // and entity is searched.
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs = this.getAllTaxOrgIds();
        if(!CollectionUtils.isEmpty(allTaxOrgs) && allTaxOrgs.contains(Long.parseLong(currOrgId))){
            return currOrgId;
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
        // The first node in tree order whose parsed id is in the tax org list is returned.
        for (TreeNode node : nodeList) {
            if (allTaxOrgs.contains(Long.parseLong(node.getId()))) {
                currOrgId = node.getId();
                return currOrgId;
            }
        }
        return null;
    }

    private List<Long> getAllTaxOrgIds() {
        return RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
    }
}
