// Small working replacement for the tax-base module's tree search.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class SearchUtil {
    // The text of the last search, whose matches the previous and next buttons step through (one user on this machine).
    private static String lastText;

    // The nodes under root (root included, depth first) whose text contains the text, ignoring case.
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> hits = new ArrayList<>();
        lastText = text;
        if (text == null || text.trim().isEmpty() || root == null) {
            return hits;
        }
        String t = text.trim().toLowerCase();
        for (TreeNode n : flatten(root, new ArrayList<>())) {
            if (n.getText() != null && n.getText().toLowerCase().contains(t)) {
                hits.add(n);
            }
        }
        return hits;
    }

    // btnKeys[0] moves to the match of the last search before the focused node, any other key to the match after it, in
    // the depth-first order of the tree kept under treeKey in the page cache; at either end a tip is shown instead.
    public static void getLeftOrRight(IPageCache cache, IFormView view, String btnKey, TreeView treeView, String[] btnKeys, String treeKey) {
        String json = cache.get(treeKey);
        if (json == null) {
            view.showTipNotification("暂无相关数据。");
            return;
        }
        List<TreeNode> order = getList(lastText, SerializationUtils.fromJsonString(json, TreeNode.class));
        String focus = treeView.getFocusNodeId();
        int index = -1;
        for (int i = 0; i < order.size(); i++) {
            if (Objects.equals(order.get(i).getId(), focus)) {
                index = i;
            }
        }
        boolean previous = btnKeys != null && btnKeys.length > 0 && btnKeys[0].equals(btnKey);
        int next = previous ? index - 1 : index + 1;
        if (next < 0 || next >= order.size()) {
            view.showTipNotification(previous ? "已经是第一个。" : "已经是最后一个。");
            return;
        }
        kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.checkNode(cache, treeView, order.get(next).getId());
    }

    private static List<TreeNode> flatten(TreeNode node, List<TreeNode> out) {
        if (node != null) {
            out.add(node);
            if (node.getChildren() != null) {
                for (TreeNode c : node.getChildren()) {
                    flatten(c, out);
                }
            }
        }
        return out;
    }
}
