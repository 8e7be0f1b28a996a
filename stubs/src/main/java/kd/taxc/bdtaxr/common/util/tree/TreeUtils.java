// Small working replacement for the tax-base module's tree helpers: a flat node list made into a tree control.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.api.HasPermOrgResult;

public class TreeUtils {
    // Links each node under the node its parentid names; the nodes without a parent in the list become the
    // control's roots. The tree is kept as JSON under the control's key (several roots hang under a root "0").
    // With focusFirst the first root is focused.
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache cache, boolean focusFirst) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode n : nodes) {
            n.setChildren(null);
            byId.put(n.getId(), n);
        }
        List<TreeNode> roots = kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.findRoot(nodes);
        for (TreeNode n : nodes) {
            if (!roots.contains(n)) {
                byId.get(n.getParentid()).addChild(n);
            }
        }
        treeView.deleteAllNodes();
        for (TreeNode root : roots) {
            treeView.addNode(root);
        }
        if (cache != null) {
            TreeNode top = roots.size() == 1 ? roots.get(0) : new TreeNode(null, "0", "");
            if (roots.size() != 1) {
                top.setChildren(roots);
            }
            cache.put(treeView.getKey(), SerializationUtils.toJsonString(top));
        }
        if (focusFirst && !roots.isEmpty()) {
            treeView.focusNode(roots.get(0));
        }
    }

    // Opens the node and its descendants down to the given number of levels (1 = the node itself).
    public static void expandChild(TreeView treeView, TreeNode node, int levels) {
        if (node == null || levels < 1) {
            return;
        }
        node.setIsOpened(true);
        treeView.expand(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                expandChild(treeView, child, levels - 1);
            }
        }
    }

    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean enabledOnly) {
        return kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.queryOrgListHasPermission(permOrgs, enabledOnly);
    }
}
