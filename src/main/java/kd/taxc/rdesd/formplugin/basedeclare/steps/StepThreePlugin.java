/*
 * Shows how source data is apportioned for one declaration period. A left tree groups ratio
 * records by grouping dimension and share type, and a right entry grid lists the ratio rows for
 * the selected node. On new data, if the parent page cache says step two changed and the page is
 * in edit mode, it first regenerates the apportion ratios. Then it builds the tree and loads the
 * first node. buildLeftTree caches a JSON map from each dimension node to its child node ids, and
 * showRightTable reads that map, so the tree must be built before any table load. Subclasses
 * supply the entity names and the declaration purpose.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.business.apportion.AbstractApportionRatioBusiness;
import kd.taxc.rdesd.business.apportion.GxApportionRatioBusiness;
import kd.taxc.rdesd.business.apportion.YfApportionRatioBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 第三步：源数据分摊
 */
public abstract class StepThreePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {

    /**
     * 右表-实例
     * @return AbstractEntityName
     **/
    public abstract String getRightTableEntityName();

    /**
     * 右表-暂存
     * @return AbstractEntityName
     **/
    public abstract String getTpRightTableEntityName();

    /**
     *  左树
     * @return
     */
    public abstract String getLeftTreeEntityName();
    /*
     * 申报项目用途
     * @return
     */
    public abstract String getSbXmPurpose();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tree clicks go to treeNodeClick, which reloads the grid for the clicked node.
        TreeView tree =this.getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view's page cache is shared by the step pages: it stores this page's id under
        // step3_pageId and carries the change flags between steps.
        IPageCache rootPageCache = this.getView().getParentView().getPageCache();
        String pageId = this.getView().getPageId();
        rootPageCache.put("step3_pageId", pageId);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String)customParams.get("orgid");
        // orgid must be present and numeric, or Long.parseLong throws before anything is shown.
        long orgId = Long.parseLong(orgid);
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        String operationStatus=(String)customParams.get("OperationStatus");
        // "edit" in any case selects the temp (tp) right-table entity, and any other status
        // selects the instance entity.
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        //更新分摊模型相关信息
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // The step-two flag is removed once used and replaced by a step-three flag, so ratios are
        // regenerated once per change from step two. saveChanges writes the parent cache.
        if("Y".equalsIgnoreCase(rootPageCache.get("updatemap_step2_change")) && isTp){
            AbstractApportionRatioBusiness ratioBusiness = null;
            // 按申报项目用途选择分摊比例计算方式
            if ("jjkc".equalsIgnoreCase(this.getSbXmPurpose())) {
                ratioBusiness = new YfApportionRatioBusiness();
            }else{
                ratioBusiness = new GxApportionRatioBusiness();
            }
            ratioBusiness.generateApportionRatio(orgId, startDate, endDate);
            rootPageCache.remove("updatemap_step2_change");
            rootPageCache.put("updatemap_step3_change", "Y");
            rootPageCache.saveChanges();
        }
        // 按分组维度和分摊类型生成左树
        String defNodeId = buildLeftTree(orgId, startDate, endDate);
        //设置分摊表
        this.showRightTable(defNodeId,startDate,endDate, isTp);
    }


    /**
     *  生成左树表
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    private String buildLeftTree(long orgId, Date startDate, Date endDate) {
        // Only records for this org with exactly this start and end date are read, one row per
        // entry line with its share type id and name.
        QFilter filter = new QFilter("taxorg", "=", orgId);
        filter.and("startdate", "=",startDate).and("enddate", "=",endDate);
        String selectFields="groupdime,entryentity.sharetype as sharetype,entryentity.sharetype.name as sharetypename";
        DynamicObjectCollection leftTreeData = QueryServiceHelper.query(this.getLeftTreeEntityName(), selectFields,new QFilter[]{filter});
        // shareGroupMap collects share type names per dimension, and shareTypeMap maps a name to
        // its id, so two share types with the same name collapse into one child node carrying the
        // last id read.
        Map<String, Set<String>> shareGroupMap = new HashMap(16);
        Map<String, Long> shareTypeMap = new HashMap(16);
        for (DynamicObject info : leftTreeData) {
            String groupDime = info.getString("groupdime");
            String shareTypeName = info.getString("sharetypename");
            long shareType = info.getLong("sharetype");
            shareTypeMap.put(shareTypeName, shareType);
            if (shareGroupMap.containsKey(groupDime)) {
                Set<String> valueSet = shareGroupMap.get(groupDime);
                valueSet.add(shareTypeName);
                shareGroupMap.put(groupDime, valueSet);
            } else {
                Set<String> shareTypeSet = new HashSet(16);
                shareTypeSet.add(shareTypeName);
                shareGroupMap.put(groupDime, shareTypeSet);
            }
        }
        TreeView treeView = this.getView().getControl("expensetree");
        IPageCache pageCache = this.getPageCache();
        List<TreeNode> nodeList = new ArrayList<>(8);
        // 固定费用分摊维度字段名称
        MainEntityType type = MetadataServiceHelper.getDataEntityType("rdesd_rule_fyftgz");
        ComboProp comboProp = (ComboProp) type.findProperty("groupdime");
        Map<String, Set<String>> nodeIdMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : shareGroupMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            Set<String> childIdSet = new HashSet<>(value.size());
            for (String shareTypeName : value) {
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(key);
                // A child id joins the dimension key and the share type id, for example "A" and
                // 1001 give "A_1001"; showRightTable matches these ids against groupkey.
                String nodeId = key+"_"+shareTypeMap.get(shareTypeName).toString();
                leftRoot.setId(nodeId);
                leftRoot.setText(String.format(ResManager.loadKDString("分摊类型：%1$s", "StepThreePlugin_2", "taxc-rdesd", new Object[0]), shareTypeName));
                nodeList.add(leftRoot);
                childIdSet.add(nodeId);
            }
            // Each dimension's children are added before its root node, and every set holds at
            // least one name, so nodeList.get(0) is always a share-type child of the first
            // dimension iterated, not a dimension node.
            TreeNode rootNode = new TreeNode();
            rootNode.setId(key);
            rootNode.setText(String.format(ResManager.loadKDString("分组维度：%1$s", "StepThreePlugin_3", "taxc-rdesd", new Object[0]), comboProp.getItemByName(key)));
            nodeList.add(rootNode);
            nodeIdMap.put(key, childIdSet);
        }
        TreeUtils.build(treeView, nodeList, pageCache, true);
        if (CollectionUtils.isNotEmpty(nodeList)) {
            TreeNode defNode = nodeList.get(0);
            treeView.focusNode(defNode);

            // The map is cached only when the tree has nodes; after the JSON round trip its sets
            // come back as lists.
            this.getPageCache().put("nodeIdMap", SerializationUtils.toJsonString(nodeIdMap));
            return defNode.getId();
        }
        return null;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operationStatus=(String)customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // localNode holds the last clicked node, so clicking the same node again does not reload
        // the grid.
        String localNode = this.getPageCache().get("localNode");
        if (!nodeId.equals(localNode)) {
            this.getPageCache().put("localNode", nodeId);
            this.showRightTable(nodeId,startDate,endDate,isTp);
        }
    }

    /**
     * 查询表单数据刷新右表
     * @param nodeId
     * @param isTp
     */
    private void showRightTable(String nodeId, Date startDate, Date endDate,boolean isTp) {
        // An empty id leaves the grid as it is.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid =(String) customParams.get("orgid");
        long orgId = Long.parseLong(orgid);
        // Rows must lie inside the period and also carry exactly this period in skssqq and skssqz.
        QFilter filter= new QFilter("startdate", ">=", startDate);
        filter.and("enddate", "<=", endDate);
        filter.and("taxorg","=",orgId);
        filter.and("skssqq", "=",startDate);
        filter.and("skssqz", "=",endDate);
        String nodeIdStr = this.getPageCache().get("nodeIdMap");
        Map<String, List<String>> nodeIdMap = SerializationUtils.fromJsonString(nodeIdStr,HashMap.class);
        // A dimension node expands to all of its child ids, for example "A" becomes groupkey in
        // ["A_1001", "A_1002"]. Any other id is taken as a single share-type child.
        if (nodeIdMap.containsKey(nodeId)) {
            filter.and("groupkey","in",nodeIdMap.get(nodeId));
        } else {
            filter.and("groupkey","=",nodeId);
        }
        String entityName =  isTp ? getTpRightTableEntityName(): getRightTableEntityName();
        String selectFields="startdate,enddate,groupdime,taxorg,costcenter,personno,personname,devproject,sbxm,sharetype,weight,weightsum,shareratio";
        // Rows are sorted by share type, start date, person number, cost center and project.
        DynamicObject[] expenses = BusinessDataServiceHelper.load(entityName,selectFields,new QFilter[]{filter},"sharetype,startdate,personno,costcenter,devproject");
        // The entry is cleared first so rows do not pile up across clicks. This also makes the new
        // rows start at index 0, which matches the expenses array index used below.
        this.getModel().deleteEntryData("entryentity");
        if (expenses.length > 0) {
            String[] fields = selectFields.split(",");
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", expenses.length);
            for (int row : rows) {
                // tempid keeps the source record id. Each selected field is copied into the entry
                // field of the same name, so every name in selectFields must exist on entryentity.
                this.getModel().setValue("tempid", expenses[row].get("id"), row);
                for (String filed : fields) {
                    this.getModel().setValue(filed, expenses[row].get(filed), row);
                }
            }
        }
    }
}
