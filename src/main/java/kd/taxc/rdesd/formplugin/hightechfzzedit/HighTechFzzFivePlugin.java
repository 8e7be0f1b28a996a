/*
 * Hosts a step page with a two-leaf navigation tree on the left and a sub-form embedded in the
 * "flexpanelap" container on the right. On creation it stores its page id in the parent view's
 * page cache. When the parent cache flags a step-four change during edit, it also calls
 * GxFzzEditUtils.calAndSaveGxTpFzz first. It then builds the tree and opens the summary form.
 * Clicking a tree node swaps the embedded form, and the page-cache key "selectedNode" remembers
 * the node now shown so that clicking it again does nothing. Every embedded form receives the org,
 * both period bounds, the draft number and the operation status.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.rdesd.common.util.GxFzzEditUtils;

public class HighTechFzzFivePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
    /**
     * Page-cache key holding the id of the node whose form is currently embedded; treeNodeClick
     * compares new clicks against it.
     */
    private static final String SELECTEDNODE = "selectedNode";
    /**
     * Form ids opened for tree node "1" (this one) and node "2" (the next one).
     */
    private static final String RDESD_HZB_GX_DECLARE = "rdesd_hzb_gx_declare";
    private static final String RDESD_GX_MXB = "rdesd_gx_mxb";

    @Override
    public void registerListener(EventObject e) {
        // Binds to "projecttree", the same control buildLeftTree fills, so clicks on its nodes
        // reach treeNodeClick.
        TreeView tree = getView().getControl("projecttree");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String newNodeId = (String) evt.getNodeId();
        // On the first click nothing may be cached yet; equalsIgnoreCase with null returns false,
        // so the form still opens.
        String oldNodeId = (String) this.getPageCache().get(SELECTEDNODE);
        if (newNodeId.equalsIgnoreCase(oldNodeId)) {
            return;
        }
        this.getPageCache().put(SELECTEDNODE, newNodeId);
        // Dispatch by node id, e.g. with "1" cached a click on "2" caches "2" and embeds
        // RDESD_GX_MXB; any other id is cached but leaves the current form in place.
        if ("1".equalsIgnoreCase(newNodeId)) {
            showForm(RDESD_HZB_GX_DECLARE);
        } else if ("2".equalsIgnoreCase(newNodeId)) {
            showForm(RDESD_GX_MXB);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view's page cache is shared with the other steps and carries the operation
        // status and the step-four change flag.
        IPageCache rootCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        // 缓存当前页面id
        rootCache.put("step5_pageId", this.getView().getPageId());
        String operationStatus = rootCache.get("OperationStatus");
        // Only "edit", in any letter case, counts as edit mode for the recalculation.
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        // 第四步有变更时，重新计算并保存高新辅助账
        if ("Y".equalsIgnoreCase(rootCache.get("updatemap_step4_change")) && isTp) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = (String)customParams.get("orgid");
            String skssqq = (String)customParams.get("skssqq");
            String skssqz = (String)customParams.get("skssqz");
            // Bounds arrive as strings in the show parameters and are parsed before the
            // recalculation call.
            Date startDate = DateUtils.stringToDate(skssqq);
            Date endDate = DateUtils.stringToDate(skssqz);
            GxFzzEditUtils.calAndSaveGxTpFzz(orgid,startDate,endDate);
            // Clearing the flag and saving the cache means a later re-creation recalculates only
            // if step four sets the flag again.
            rootCache.remove("updatemap_step4_change");
            rootCache.saveChanges();
        }
        // 搭建左侧树
        this.buildLeftTree();
        // 默认打开辅助账汇总表
        this.getPageCache().put(SELECTEDNODE, "1");
        showForm(RDESD_HZB_GX_DECLARE);
    }

    private void buildLeftTree() {
        List<TreeNode> nodeList = new ArrayList<>();

        // 辅助账汇总表
        TreeNode hzb = new TreeNode();
        // Both nodes share parent id "0" and are leaves, giving a flat two-item list; ids "1" and
        // "2" are the values treeNodeClick dispatches on.
        hzb.setParentid("0");
        hzb.setId("1");
        hzb.setText(ResManager.loadKDString("辅助账汇总表","HighTechFzzFivePlugin_2","taxc-rdesd",new Object[0]));
        hzb.setLeaf(true);
        nodeList.add(hzb);

        // 辅助账明细表
        TreeNode mxz = new TreeNode();
        mxz.setParentid("0");
        mxz.setId("2");
        mxz.setText(ResManager.loadKDString("辅助账明细表","HighTechFzzFivePlugin_3","taxc-rdesd",new Object[0]));
        mxz.setLeaf(true);
        nodeList.add(mxz);

        TreeView treeView = getView().getControl("projecttree");
        TreeUtils.build(treeView, nodeList, this.getPageCache(), true);
    }

    /**
     * Merges two sources: OperationStatus and draftnumber come from the parent view's cache and
     * model, while orgid, skssqq and skssqz come from this form's own show parameters.
     */
    private Map<String, Object> getCustomParams() {
        IPageCache rootCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        String operationStatus = rootCache.get("OperationStatus");
        String draftNumber = (String) this.getView().getParentView().getModel().getValue("draftnumber");
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, Object> showParameter = getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        customParams.put("orgid", orgid);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("draftnumber", draftNumber);
        customParams.put("OperationStatus", operationStatus);
        return customParams;
    }

    /**
     * Shows the form inside this page's "flexpanelap" container rather than in a separate window,
     * passing the parameters built by getCustomParams.
     */
    public void showForm(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);

        Map<String, Object> customParams = getCustomParams();
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }

}
