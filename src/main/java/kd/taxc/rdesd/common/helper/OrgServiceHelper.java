/*
 * Thin wrappers over the tctb OrgService business service: one returns an organisation's name by
 * id, the other fetches permitted organisation nodes as a JSON string and parses it into TreeNode
 * objects.
 */
package kd.taxc.rdesd.common.helper;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.DispatchServiceHelper;

public class OrgServiceHelper {
    public static String getOrgNameById(String orgid) {
        return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgNameById",
                new Object[] {orgid});
    }
    public static List<TreeNode> getAllPermNodes(String appNumber ,String entityId ,String type){
        String result=(String)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllPermNodes",new Object[]{appNumber, entityId, type});
        List<TreeNode> list = SerializationUtils.fromJsonStringToList(result, TreeNode.class);
        return list;
    }
}
