/*
 * Form plugin for editing an rdesd_sbxmxx bill, whose entry rows each link one rdesd_yfxmxx
 * research project. The xzxm operation opens a multi-select list of research projects, and
 * closedCallBack appends the chosen ones as new entry rows. Saving rebuilds, on every research
 * project, its sbxmxxs list of enabled bills whose entry rows point to it. Changing purpose while
 * rows exist asks for confirmation. The old purpose is kept in the page cache so confirmCallBack
 * can restore it on cancel. Import resolves each row's project by its project number, and the org
 * field is defaulted to and limited by the permitted tax organisations.
 */
package kd.taxc.rdesd.formplugin.sbxmxx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;
import kd.taxc.rdesd.common.helper.OrgServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;

public class DeclareProjectMessFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Callback id shared by showConfirm and confirmCallBack; both must use the same value or the
     * confirm result is ignored.
     */
    private static final String CLEAR_YFXM = "clear_yfxm";

    @Override
    public void registerListener(EventObject e) {
        // Hooking the org F7 here is what makes beforeF7Select limit the choices to permitted tax
        // organisations.
        addItemClickListeners("advcontoolbarap");
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // The list only opens after a successful xzxm operation, and nothing else happens for a
        // failed one.
        if ("xzxm".equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            String purpose = (String)getModel().getValue("purpose");
            // Purpose must contain jjkc or gqrd, because the filter below is built from those
            // codes; otherwise only an error is shown.
            if (StringUtils.isEmpty(purpose) || (!purpose.contains("jjkc") && !purpose.contains("gqrd"))) {
                getView().showErrorNotification(ResManager.loadKDString("请先填写项目用途。", "DeclareProjectMessFormPlugin_5", "taxc-rdesd"));
                return;
            }

            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("enable", "=", "1"));
            // Excludes the bill being edited, so its own links never hide projects from its own
            // picker.
            qFilters.add(new QFilter("id", "!=", getModel().getDataEntity().get("id")));
            // Matches other enabled bills sharing at least one purpose code; for a purpose
            // containing both codes, a bill with either one qualifies.
            if (purpose.contains("jjkc") && purpose.contains("gqrd")) {
                qFilters.add(new QFilter("purpose", "like", "%jjkc%").or("purpose", "like", "%gqrd%"));
            } else if (purpose.contains("jjkc")) {
                qFilters.add(new QFilter("purpose", "like", "%jjkc%"));
            } else if (purpose.contains("gqrd")) {
                qFilters.add(new QFilter("purpose", "like", "%gqrd%"));
            }
            List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx", qFilters.toArray(new QFilter[0]), null, -1);
            ListShowParameter parameter = ShowFormHelper.createShowListForm("rdesd_yfxmxx", true, 2);
            parameter.setCaption(ResManager.loadKDString("选择研发项目信息。", "DeclareProjectMessFormPlugin_6", "taxc-rdesd"));
            QFilter listFilter = new QFilter("sfkjjkc", "=", "1");
            listFilter.and(new QFilter("status", "=", "C"));
            listFilter.and(new QFilter("enable","=","1"));
            if (CollectionUtils.isNotEmpty(sbxmIds)) {
                // Hides research projects already linked through sbxmxxs to one of those bills, so
                // a project is not offered for two bills with an overlapping purpose.
                listFilter.and(new QFilter("sbxmxxs.fbasedataid.id", "not in", sbxmIds));
            }
            DynamicObject orgDyo = (DynamicObject) getModel().getValue("org");
            // With no org chosen, the list is filtered on org = 0.
            Long orgid = orgDyo != null ? orgDyo.getLong("id") : 0L;
            listFilter.and(new QFilter("org", "=", orgid));
            // Projects already present in the entry rows are excluded to avoid adding duplicates.
            List<Object> devlopids = getModel().getEntryEntity("entryentity").stream().map(s -> s.get("yfxmxx.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(devlopids)) {
                listFilter.and(new QFilter("id", "not in", devlopids));
            }
            parameter.getListFilterParameter().setFilter(listFilter);
            // The action id chooseYfxmxx is what closedCallBack checks before reading the
            // selection.
            parameter.setCloseCallBack(new CloseCallBack(this, "chooseYfxmxx"));
            getView().showForm(parameter);
        } else if ("save".equals(evt.getOperateKey())) {
            // Only save triggers the rebuild; any other operation key leaves the links untouched.
            updateYfxmRep();
        }
    }


    /**
     * 保存后重新计算研发项目中关联特定研发项目的关系（实际也有可能没变化，谨慎保存）
     */
    private void updateYfxmRep() {
        // 1.查询所有 研发项目
        QFilter filter = new QFilter("enable", "=", "1");
        // Step 1 builds a map from research project id to the enabled bills listing it; for
        // example, bills 10 and 11 both listing project 5 give {5: [10, 11]}. A bill listing the
        // same project twice adds its id twice.
        DynamicObject[] rdesdSbxmxxes = BusinessDataServiceHelper.load("rdesd_sbxmxx", "id,number,entryentity,entryentity.yfxmxx,entryentity.yfxmxx.id", filter.toArray());
        HashMap<Long, List<Long>> yfxm2sbxmMap = new HashMap<Long, List<Long>>(8);
        Arrays.stream(rdesdSbxmxxes).forEach(
            sbxmDyo -> {
                DynamicObjectCollection entryentity = sbxmDyo.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    return;
                }
                long sbxmId = sbxmDyo.getLong("id");
                entryentity.forEach(
                    yfxmDyoEntity -> {
                        long yfxmId = yfxmDyoEntity.getLong("yfxmxx.id");
                        if (yfxm2sbxmMap.containsKey(yfxmId)) {
                            yfxm2sbxmMap.get(yfxmId).add(sbxmId);
                        } else {
                            List<Long> sbxmIds = new ArrayList<Long>(8);
                            sbxmIds.add(sbxmId);
                            yfxm2sbxmMap.put(yfxmId, sbxmIds);
                        }
                    }
                );
            }
        );
        // 2. 研发立项信息 -> 关联特定研发项目
        List<DynamicObject> updateDyoList = new ArrayList<DynamicObject>(8);
        // Every research project is loaded with no filter, so a project linked only by disabled
        // bills gets an empty target list and has its links cleared.
        DynamicObject[] yfxmList = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxxs,sbxmxxs.id",new QFilter[]{});
        Arrays.stream(yfxmList).forEach(
            yfxmDyo -> {
                long id = yfxmDyo.getLong("id");
                MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) yfxmDyo.get("sbxmxxs");
                if (sbxmxxs == null) {
                    sbxmxxs = new MulBasedataDynamicObjectCollection();
                }
                // Both lists are sorted so the comparison ignores order; stored [11, 10] and
                // computed [10, 11] count as equal, and nothing is saved.
                List<Long> dbSbxmIds = sbxmxxs.stream().filter(m -> m.get("fbasedataid") != null)
                    .map(o -> o.getDynamicObject("fbasedataid").getLong("id")).sorted().collect(Collectors.toList());
                List<Long> finalSbxmIds = yfxm2sbxmMap.containsKey(Long.valueOf(id))
                    ? yfxm2sbxmMap.get(Long.valueOf(id)).stream().sorted().collect(Collectors.toList())
                    : new ArrayList<Long>();

                boolean equalList = ListUtils.isEqualList(finalSbxmIds, dbSbxmIds);
                if (!equalList) {
                    // The links are replaced wholesale, and both fbasedataid and fbasedataid_id
                    // are set to the bill id for each new element.
                    sbxmxxs.clear();
                    for (Long finalSbxmId : finalSbxmIds) {
                        DynamicObject dynamicObject = sbxmxxs.addNew();
                        dynamicObject.set("fbasedataid", finalSbxmId);
                        dynamicObject.set("fbasedataid_id", finalSbxmId);
                    }

                    updateDyoList.add(yfxmDyo);
                }
            }
        );
        // 3. 保存
        if (CollectionUtils.isNotEmpty(updateDyoList)) {
            // Only research projects whose links actually changed are saved, in one batch.
            SaveServiceHelper.save(updateDyoList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if ("chooseYfxmxx".equals(evt.getActionId()) && returnData != null) {
            // The row count is read before rows are added, so the new rows start at that index;
            // with 3 existing rows and 2 selected, values go into rows 3 and 4.
            int count = getModel().getEntryRowCount("entryentity");
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            IDataModel model = getModel();
            // The values are written between beginInit and endInit, and the grid is then refreshed
            // explicitly with updateView.
            model.beginInit();
            getModel().batchCreateNewEntryRow("entryentity", selectedRows.size());
            for (int i = 0; i < selectedRows.size(); i++) {
                getModel().setValue("yfxmxx", selectedRows.get(i).getPrimaryKeyValue(), i + count);
            }
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * 导入前按项目编码查询对应的研发项目信息
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("datasource","1");
        // The org arrives as a map; its id scopes both the project lookup and the research project
        // lookup.
        Map<String,Object> taxOrgData = (Map<String, Object>) sourceData.get("org");
        //税务组织
        Long orgId = (Long)taxOrgData.get("id");
        List<Map<String ,Object>> entryentity = (List<Map<String, Object>>) sourceData.get("entryentity");
        //项目编号
        Set<String> numberSet = new HashSet<>(16);
        // Collects the distinct project numbers of all imported rows.
        for (Map<String, Object> row : entryentity) {
            Map<String,Object> baseproject = (Map<String,Object>)row.get("baseproject");
            String number = (String) baseproject.get("number");
            numberSet.add(number);
        }
        //查询项目编号对应的主键
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project",orgId)
                .and(new QFilter("number", "in", numberSet));
        // If no project visible to this org matches the numbers, the rows are left without a
        // yfxmxx value.
        DynamicObjectCollection  resDate = QueryServiceHelper.query("bd_project","id,name,number",baseDataFilter.toArray());
        if (CollectionUtils.isEmpty(resDate)) {
            return;
        }
        QFilter filter = new QFilter("org","=",orgId);
        filter.and("baseproject.number", "in", numberSet);
        // numberMap maps a project number to the number of the research project built on it in the
        // same org; if two research projects share a project, the later row wins.
        DynamicObjectCollection yfxmList = QueryServiceHelper.query("rdesd_yfxmxx","number,baseproject.number as pronumber",filter.toArray());
        Map<String,String> numberMap = new HashMap<>(resDate.size());
        for (DynamicObject row : yfxmList) {
            String proNumber = (String)row.get("pronumber");
            String number = (String)row.get("number");
            numberMap.put(proNumber,number);
        }
        // Each row gets an import reference that resolves yfxmxx by number; a project number with
        // no research project puts a null number in it.
        for (Map<String, Object> row : entryentity) {
            Map<String,Object> baseproject = (Map<String,Object>)row.get("baseproject");
            String proNumber = (String) baseproject.get("number");
            HashMap<String, String> map = new HashMap<>();
            map.put("importprop","number");
            map.put("number",numberMap.get(proNumber));
            row.put("yfxmxx",map);
        }

    }

    /**
     * 项目用途的值改变時，增加提示，接受后清空研发项目
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The prompt appears only when purpose changes while entry rows exist; changing it on an
        // empty grid needs no confirmation.
        String name = e.getProperty().getName();
        if ("purpose".equalsIgnoreCase(name)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                //项目用途更改前，获取旧值
                ChangeData[] changeData = e.getChangeSet();
                // Only the first change in the set is read for the old value.
                Object object = changeData[0].getOldValue();
                String oldValue = object == null ? null : object.toString();
                // Cached under "purpose" for confirmCallBack to restore on cancel; a null old
                // value is stored as null.
                getPageCache().put("purpose",oldValue);
                showConfirm();
            }
        }
    }

    /**
     * Shows an OK/Cancel box whose Yes and Cancel buttons get the labels confirm and cancel. Its
     * answer comes back to confirmCallBack under CLEAR_YFXM.
     */
    private void showConfirm() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_YFXM, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "DeclareProjectMessFormPlugin_7", "taxc-rdesd"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DeclareProjectMessFormPlugin_8", "taxc-rdesd"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("修改项目用途，将会清空关联研发项目，确认修改吗？", "DeclareProjectMessFormPlugin_9", "taxc-rdesd");
        getView().showConfirm(msg,"",options,ConfirmTypes.Save,confirmCallBacks,btnNameMaps);
    }

    /**
     * 弹窗点击取消回滚老项目用途，点击确定清空研发项目
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (CLEAR_YFXM.equalsIgnoreCase(callBackId)) {
            // Yes empties all entry rows; any other result restores the cached purpose.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getModel().deleteEntryData("entryentity");
            }else {
                //回滚老项目用途
                String oldValue = (String)getPageCache().get("purpose");
                // The old value is written to the data entity directly rather than through
                // getModel().setValue, then the field is redrawn.
                getModel().getDataEntity().set("purpose",oldValue);
                getView().updateView("purpose");
            }
        }
    }

    /**
     * 设置默认值
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The is_init page-cache flag makes the default org get set only once per page, even if
        // new data is created again.
        String is_init = this.getPageCache().get("is_init");
        if (StringUtils.isEmpty(is_init)) {
            this.getPageCache().put("is_init", "Y");
        } else {
            return;
        }
        // When no permitted tax org can be found, an error is shown and org stays empty.
        String defaultOrg = getDefaultOrg();
        if(null == defaultOrg){
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "DeclareProjectMessFormPlugin_10", "taxc-rdesd"));
            return;
        }
        Long orgId = Long.parseLong(defaultOrg);
        this.getModel().setValue("org", orgId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(name, "org")) {
            List<Long> allTaxOrgList = getAllTaxOrgIds();
            QFilter filter;
            // An empty permitted list yields an "id is null" filter, which no record with an id
            // matches, so the F7 shows nothing.
            if (CollectionUtils.isEmpty(allTaxOrgList)) {
                filter = new QFilter("id", "is null", null);
            } else {
                filter = new QFilter("id", "in", allTaxOrgList);
            }
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * Returns the current request org if it is a permitted tax org. Otherwise it returns the first
     * node of the user's permitted org tree for this app and entity that is one, or null if none
     * is.
     */
    private String getDefaultOrg() {
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs = getAllTaxOrgIds();
        if (!CollectionUtils.isEmpty(allTaxOrgs) && allTaxOrgs.contains(Long.parseLong(currOrgId))) {
            return currOrgId;
        }
        String appId = getView().getFormShowParameter().getAppId();
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, getView().getEntityId(), null);
        for (TreeNode node : nodeList) {
            if (allTaxOrgs.contains(Long.parseLong(node.getId()))) {
                currOrgId = node.getId();
                return currOrgId;
            }
        }
        return null;
    }

    /**
     * 查询当前用户有权限的所有主税务组织
     *
     * @return
     */
    private List<Long> getAllTaxOrgIds() {
        // Both the org default and the org F7 filter depend on this list.
        return RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
    }

}
