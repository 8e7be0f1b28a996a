// Small working replacement for the tax-base module's org helpers: the tax orgs (bastax_taxorg) the user may see, as a tree.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import standin.Store;

public class OrgUtils {
    static final String TAX_ORG = "bastax_taxorg";

    // Fills the tree with the visible tax orgs and keeps the tree (one root) as JSON under the control's key.
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        kd.taxc.bdtaxr.common.util.tree.TreeUtils.build(treeView, getAllPermNodes(null, null, null), cache, false);
    }

    // The tax org's status; a tax org without one counts as enabled ("2"); "" when the org is no tax org.
    public static String getOrgStatusById(String orgId) {
        DynamicObject taxOrg = orgId == null || orgId.trim().isEmpty() ? null : Store.find(TAX_ORG, Long.valueOf(orgId.trim()));
        return taxOrg == null ? "" : getOrgStatus(taxOrg);
    }

    // A loaded tax org's status; one without a status counts as enabled ("2").
    private static String getOrgStatus(DynamicObject taxOrg) {
        String status = taxOrg.containsProperty("status") ? taxOrg.getString("status") : null;
        return status == null || status.isEmpty() ? "2" : status;
    }

    // Whether the org is a tax org whose status is enabled ("2").
    public static boolean isEnabled(String orgId) {
        return "2".equals(getOrgStatusById(orgId));
    }

    static boolean isEnabled(DynamicObject taxOrg) {
        return "2".equals(getOrgStatus(taxOrg));
    }

    // One node per visible tax org: id = org id, parent = its bos_org parent (or "0"), text = name.
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String type) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject taxOrg : Store.all(TAX_ORG)) {
            long id = taxOrg.getLong("id");
            DynamicObject org = Store.find("bos_org", id);
            Object parent = org == null ? null : org.get("parent");
            Object parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
            String name = taxOrg.getString("name");
            if ((name == null || name.isEmpty()) && org != null) {
                name = org.getString("name");
            }
            String pid = parentId == null || "0".equals(String.valueOf(parentId)) ? "0" : String.valueOf(parentId);
            nodes.add(new TreeNode(pid, String.valueOf(id), name));
        }
        return nodes;
    }

    public static long getLocalDefaultViewId() {
        return 1L;
    }

    // The ids once each, in order.
    public static List<Long> mergeOrgIds(List<Long> orgIds, String type) {
        List<Long> result = new ArrayList<>();
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (id != null && !result.contains(id)) {
                    result.add(id);
                }
            }
        }
        return result;
    }
}
