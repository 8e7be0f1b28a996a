// Small working replacement for the tax-base module's org-tree helpers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class TreeUtils {
    private static final ThreadLocal<Boolean> CLICKING = new ThreadLocal<>();

    // Checks and focuses the node, then clicks it as the user would (the form's treeNodeClick makes it current).
    // A check made from inside that click only checks and focuses, so a click handler that re-selects cannot loop.
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        if (nodeId == null || nodeId.isEmpty() || "null".equals(nodeId)) {
            return;
        }
        TreeNode node = treeView.findNode(nodeId);
        if (node == null) {
            node = new TreeNode(null, nodeId, null);
        }
        treeView.checkNode(node);
        treeView.focusNode(node);
        if (!Boolean.TRUE.equals(CLICKING.get())) {
            CLICKING.set(Boolean.TRUE);
            try {
                treeView.treeNodeClick(node.getParentid(), nodeId);
            } finally {
                CLICKING.remove();
            }
        }
    }

    // The nodes whose parent is not in the list.
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = new HashSet<>();
        for (TreeNode n : nodes) {
            ids.add(n.getId());
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode n : nodes) {
            if (n.getParentid() == null || !ids.contains(n.getParentid()) || n.getParentid().equals(n.getId())) {
                roots.add(n);
            }
        }
        return roots;
    }

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache == null ? null : cache.get(key);
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, type);
    }

    // The tax orgs (bastax_taxorg: id, number, name) the user may see; with enabledOnly, only those enabled (status "2").
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean enabledOnly) {
        DynamicObjectCollection rows = QueryServiceHelper.query(OrgUtils.TAX_ORG, "id,number,name", new QFilter[0], "id");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> permitted = permOrgs.getHasPermOrgs() == null ? new ArrayList<>() : permOrgs.getHasPermOrgs();
            rows.removeIf(r -> !permitted.contains(r.getLong("id")));
        }
        if (enabledOnly) {
            Set<Long> enabled = new HashSet<>();
            for (DynamicObject taxOrg : Store.all(OrgUtils.TAX_ORG)) {
                if (OrgUtils.isEnabled(taxOrg)) {
                    enabled.add(taxOrg.getLong("id"));
                }
            }
            rows.removeIf(r -> !enabled.contains(r.getLong("id")));
        }
        return rows;
    }
}
