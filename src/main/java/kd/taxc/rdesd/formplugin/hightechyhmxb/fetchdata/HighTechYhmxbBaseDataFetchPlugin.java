/*
 * Fills the two base-data cells of the high-tech benefit detail table from one node of
 * tpo_tccit_bizdefen_tree. query loads that node, its parent and, when found, its grandparent. It
 * writes ids and names for both cells into the shared context data, then returns the id for the
 * cell that was asked for.
 */
package kd.taxc.rdesd.formplugin.hightechyhmxb.fetchdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动获取 高新企业优惠明细表 一级科目、二级科目 基础资料
 */
public class HighTechYhmxbBaseDataFetchPlugin extends AbstractCodeGetValueBasePlugin {
    public String query(Map<String, Object> param) {
        String codePluginParam0 = (String)param.get("codePluginParam0");
        // Without a node id there is nothing to look up, and the context data is left unchanged.
        if (StringUtils.isEmpty(codePluginParam0)) {
            return null;
        }

        long id = Long.parseLong(codePluginParam0);
        DynamicObject localDyo = QueryServiceHelper.queryOne("tpo_tccit_bizdefen_tree", "id,projectname,number,parent",
                new QFilter("id", QCP.equals, id).toArray());
        if (localDyo == null) {
            return null;
        }

        List<String> nameList = new ArrayList<>();
        List<Long> idList = new ArrayList<>();

        // Index 0 holds the node, index 1 its parent and index 2 its grandparent, so the topmost
        // node found is always last.
        idList.add(localDyo.getLong("id"));
        nameList.add(localDyo.getString("projectname"));


        DynamicObject parentDyo = QueryServiceHelper.queryOne("tpo_tccit_bizdefen_tree", "id,projectname,number,parent",
                new QFilter("id", QCP.equals, localDyo.getLong("parent")).toArray());
        if (parentDyo == null) {
            // A node whose parent isn't found returns null before anything is written.
            return null;
        }
        idList.add(parentDyo.getLong("id"));
        nameList.add(parentDyo.getString("projectname"));

        DynamicObject grandParentDyo = QueryServiceHelper.queryOne("tpo_tccit_bizdefen_tree", "id,projectname,number,parent",
                new QFilter("id", QCP.equals, parentDyo.getLong("parent")).toArray());
        if (grandParentDyo != null) {
            idList.add(grandParentDyo.getLong("id"));
            nameList.add(grandParentDyo.getString("projectname"));
        }

        // The topmost node found fills the yjly cell and the node below it fills the ejly cell.
        // For node 30 under 20 under 10 the list is [30, 20, 10], so yjly gets 10 and ejly gets
        // 20; without a grandparent, [30, 20] gives 20 and 30.
        Map<String, String> data = context.getData();
        data.put("gxqyyhmxb_yjly#gxqyyhmxb_jczl", String.valueOf(idList.get(idList.size() - 1)));
        data.put("gxqyyhmxb_yjly#gxqyyhmxb_jczl_text", nameList.get(idList.size() - 1));
        data.put("gxqyyhmxb_ejly#gxqyyhmxb_jczl", String.valueOf(idList.get(idList.size() - 2)));
        data.put("gxqyyhmxb_ejly#gxqyyhmxb_jczl_text", nameList.get(idList.size() - 2));

        // Both cells are written on every call, but only the id for the requested cellKey is
        // returned; any other key gets null.
        if (String.valueOf(param.get("cellKey")).equalsIgnoreCase("gxqyyhmxb_yjly#gxqyyhmxb_jczl")) {
            return String.valueOf(idList.get(idList.size() - 1));
        } else if (String.valueOf(param.get("cellKey")).equalsIgnoreCase("gxqyyhmxb_ejly#gxqyyhmxb_jczl")) {
            return String.valueOf(idList.get(idList.size() - 2));
        }
        return null;
    }
}
