// Stand-in for the host platform's tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(treeNodeClickListeners, listener);
    }

    public void addNode(TreeNode node) { nodes.add(node); }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) { this.focusNode = node; }
    public String getFocusNodeId() { return focusNode == null ? null : focusNode.getId(); }
    /**
     * This and checkNode do nothing in this stub, while the platform's tree expands or checks the
     * node on the client.
     */
    public void expand(String nodeId) { }
    public void checkNode(TreeNode node) { }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null) {
            focusNode = node;
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(evt);
        }
    }
}
