/*
 * Runs step five of the draft wizard. On new data it may first recalculate and save the summary,
 * then fills the left tree and shows node "1". The recalculation runs only when the parent view's
 * cache flags a step-four change in edit status, and the flag is cleared afterwards. Both
 * afterCreateNewData and treeNodeClick write the shown node id under selectedNode before calling
 * showForm.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Step-five container page: after a step-four change in edit status it rebuilds the draft summary,
 * then a three-node left tree switches "flexpanelap" between the summary sheet and the detail grid
 * of the expensed or the capitalised items.
 */
public class FzzStepFivePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
    private static final String SELECTEDNODE = "selectedNode";

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getView().getControl("projecttree");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String newNodeId = (String) evt.getNodeId();
        // A null cached value counts as different, so the first click always shows its form.
        // Clicking the node already shown does not reload its form.
        if (!newNodeId.equalsIgnoreCase(this.getPageCache().get(SELECTEDNODE))) {
            this.getPageCache().put(SELECTEDNODE, newNodeId);
            showForm(newNodeId);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view's cache is shared by the wizard steps. It holds the step-four flag, the
        // operation status and the serialized edit map that showForm reads as well.
        IPageCache rootCache = this.getView().getParentView().getPageCache();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 第四步有变更时，重新计算并保存辅助账汇总，其他事项取离开第五步时保留的编辑
        if ("Y".equalsIgnoreCase(rootCache.get("updatemap_step4_change")) && "edit".equalsIgnoreCase(rootCache.get("OperationStatus"))) {
            String editMap = rootCache.get("QTSX_DeclareUpdateMap");
            // The casts need orgid, skssqq and skssqz to be strings. A blank edit map is replaced
            // by an empty map, so the recalculation runs without earlier edits.
            FzzEditUtils.calAndSaveTpFzz((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"),
                    StringUtils.isEmpty(editMap) ? new HashMap<>(8) : (Map<String, String>) SerializationUtils.fromJsonString(editMap, Map.class));
            // Clearing the flag and saving the parent cache keeps later creations of this page
            // from recalculating until the flag is set again.
            rootCache.remove("updatemap_step4_change");
            rootCache.saveChanges();
        }
        // Node ids "1" to "3" follow the order of texts and are what showForm switches on. All
        // three sit directly under root id "0".
        List<TreeNode> nodeList = new ArrayList<>(3);
        String[] texts = {ResManager.loadKDString("辅助账汇总表", "FzzStepFivePlugin_1", "taxc-rdesd"),
                ResManager.loadKDString("费用化明细表", "FzzStepFivePlugin_2", "taxc-rdesd"),
                ResManager.loadKDString("资本化明细表", "FzzStepFivePlugin_3", "taxc-rdesd")};
        for (int i = 0; i < texts.length; i++) {
            TreeNode node = new TreeNode();
            node.setParentid("0");
            node.setId(String.valueOf(i + 1));
            node.setText(texts[i]);
            node.setLeaf(true);
            nodeList.add(node);
        }
        TreeUtils.build(getView().getControl("projecttree"), nodeList, this.getPageCache(), true);
        // Stored before showing, so a click on node "1" right after opening counts as no change.
        this.getPageCache().put(SELECTEDNODE, "1");
        showForm("1");
    }

    /**
     * Node "1" opens the summary sheet with the declaration request it reads; "2" and "3" open the
     * detail grid with type "cost" or "capital". Both get this page's parameters.
     */
    private void showForm(String nodeId) {
        // A copy, so the keys added below stay out of this page's own parameters.
        Map<String, Object> customParams = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        FormShowParameter param = new FormShowParameter();
        if ("1".equals(nodeId)) {
            // If no template has number HZB001, the request carries a null template id and a null
            // sheet name.
            DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "id,name", new QFilter[]{new QFilter("number", "=", "HZB001")});
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
            requestModel.setSkssqq((String) customParams.get("skssqq"));
            requestModel.setSkssqz((String) customParams.get("skssqz"));
            requestModel.setTemplateType("HZB001");
            requestModel.setTemplateId(template == null ? null : template.getLong("id"));
            requestModel.setSheetName(template == null ? null : template.getString("name"));
            requestModel.setOperation((String) customParams.get("OperationStatus"));
            // The edit map is forwarded only when non-empty, so the summary sheet sees the same
            // edits the recalculation used.
            String editMap = this.getView().getParentView().getPageCache().get("QTSX_DeclareUpdateMap");
            if (StringUtils.isNotEmpty(editMap)) {
                requestModel.getBusinessMap().put("QTSX_DeclareUpdateMap", editMap);
            }
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
            param.setFormId("rdesd_hzb_declare");
        } else {
            // Node "2" gives "cost"; "3", like any id other than "1" or "2", gives "capital".
            customParams.put("type", "2".equals(nodeId) ? "cost" : "capital");
            param.setFormId("rdesd_mxb");
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }
}
