/*
 * Lets a user pick rules for the parent form from three bill lists. The parent must pass an org
 * and the rules it already holds. initialize limits every list to public, enabled rules of that
 * org. afterCreateNewData ticks the parent's current rules and opens the tab the parent asked for.
 * On OK, the primary keys selected in each list go back to the parent, keyed by rule type, and the
 * form closes. Both setup methods return early when the form has no parent view.
 */
package kd.taxc.rdesd.formplugin.costcollectset.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * 选择分摊规则
 *
 */
public class SharingRuleSelectPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {
    /**
     * Custom-parameter key whose value names the tab to activate once the data is created.
     */
    private static final String CURRENT_TAB = "current_tab";
    private static final String FYGJLXLIST = "fygjlxlist";
    private static final String ORG = "org";
    private static final String ID = "id";
    private static final String RULETYPE = "ruletype";
    private static final String PUBLIC = "public";
    private static final String RULEENTITY = "ruleentity";
    private static final String ENABLE = "enable";
    private static final String TABAP = "tabap";
    private static final String BTNOK = "btnok";
    private static final String RULEID = "ruleid";
    private static final String FYGJLX = "fygjlx";



    /**
     * Registers the OK button click and tab switches on the tab container; tabSelected has an
     * empty body, so switching tabs does nothing extra.
     */
    @Override
    public void registerListener(EventObject e) {
        // 获取界面插件注册的事件
        addClickListeners(BTNOK);

        //添加tab点击事件
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    // 选中tab
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    /**
     * All three lists get the same three filters, so each shows only rules of the parent's org
     * that are public and enabled.
     */
    @Override
    public void initialize() {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取父界面视图
        IFormView parentView = this.getView().getParentView();
        // Without a parent view the method stops here, so the org is not checked and no list gets
        // a filter.
        if (parentView == null) {
            return;
        }
        // 获取父界面传过来的自定义参数
        JSONObject org = (JSONObject) customParams.get(ORG);
        // With no org parameter, the error is shown and the lists keep their default filters.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingRuleSelectPlugin_2", "taxc-rdesd", new Object[0]));
            return;
        } else {
            // For example, org {"id": 100} gives org = 100 AND ruletype = public AND enable =
            // true, joined by the list's filter parameter.
            QFilter q1 = new QFilter(ORG, "=", org.getLong(ID));
            QFilter q2 = new QFilter(RULETYPE, "=", PUBLIC);
            QFilter q3 = new QFilter(ENABLE, "=", true);
            setFilter(FYGJLXLIST, q1, q2, q3);
            setFilter("fyftgzlist", q1, q2, q3);
            setFilter("gxgjlxlist", q1, q2, q3);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取父界面视图
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }

        // Each entry of ruleentity carries a "type" and a "ruleid"; each list is given only the
        // entries of its own type, so {"type":"fyftgz","ruleid":7} preselects row 7 in fyftgzlist
        // alone.
        JSONArray ruleentity = (JSONArray) customParams.get(RULEENTITY);
        selectRules(ruleentity, FYGJLXLIST, FYGJLX);
        selectRules(ruleentity, "fyftgzlist", "fyftgz");
        selectRules(ruleentity, "gxgjlxlist", "gxgjlx");
        //激活父界面传入的页签
        Tab tabap = this.getControl(TABAP);
        // The tab key is read with toString, so the parent has to pass current_tab.
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());
    }


    /**
     * Gathers the ruleid of every entry whose type equals the given type, in array order, into one
     * selection; entries of other types are skipped, and if the list control is not found the
     * selection is dropped.
     */
    private void selectRules(JSONArray ruleentity, String billList, String type) {
        BillList list = this.getControl(billList);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String type1 = jsonObject.getString("type");
            if (type.equals(type1)) {
                Long ruleid = jsonObject.getLong(RULEID);
                ListSelectedRow listSelectedRow = new ListSelectedRow(ruleid);
                listSelectedRowCollection.add(listSelectedRow);
            }
        }
        if (list != null) {
            list.putSelectedRows(listSelectedRowCollection);
        }
    }

    /**
     * 设置过滤条件
     *
     * @param billList
     * @param filters
     */
    private void setFilter(String billList, QFilter... filters) {
        // Builds a new filter parameter holding exactly the given filters and puts it on the list,
        // so any earlier filter parameter is replaced; an unknown list key has no effect.
        BillList list = this.getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        for (QFilter filter : filters) {
            // Each filter is added to the parameter's filter list, so all filters passed take effect.
            filterParameter.getQFilters().add(filter);
        }
        if (list != null) {
            list.setFilterParameter(filterParameter);
        }
    }

    /**
     * Only a Button whose key is btnok is handled; other click sources fall through untouched.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            if (BTNOK.equals(((Button) source).getKey())) {
                // 创建返回参数集合
                Map<String, Object[]> result = new HashMap<>();
                BillList list = this.getControl(FYGJLXLIST);
                ListSelectedRowCollection rows = list.getSelectedRows();
                Object[] ids = rows.getPrimaryKeyValues();
                result.put(FYGJLX, ids);
                BillList fyftgzList = this.getControl("fyftgzlist");
                ListSelectedRowCollection fyftgzRows = fyftgzList.getSelectedRows();
                Object[] fyftgzIds = fyftgzRows.getPrimaryKeyValues();
                result.put("fyftgz",fyftgzIds);
                BillList gxftgzList = this.getControl("gxgjlxlist");
                ListSelectedRowCollection gxftgzRows = gxftgzList.getSelectedRows();
                Object[] gxftgzIds = gxftgzRows.getPrimaryKeyValues();
                result.put("gxgjlx",gxftgzIds);
                // Because the checks are nested, the error appears only when all three lists are
                // empty; one selected row in any list is enough to return.
                if (0 == ids.length) {
                    if (0 == fyftgzIds.length) {
                        if (0 == gxftgzIds.length) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("请选择至少一条规则。", "SharingRuleSelectPlugin_3", "taxc-rdesd", new Object[0]));
                            return;
                        }
                    }
                }
                // The data is returned before the view is closed, so the parent receives the map.
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }
}
