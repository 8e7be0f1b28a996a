/*
 * List plugin for the asset records that narrows the filter panel's project-number field to
 * projects the current user may see. A project is visible only if it is approved (status "1"),
 * enabled, audited ("C") and belongs to an org returned by the permission query for the current
 * user. getsbxmxxdetail runs that query and is used twice: once to fill the combo items when the
 * panel is built, and once as an id filter when the F7 picker opens. beforeShowBill passes the
 * single selected accounting org on to the bill form it opens.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

public class KjjkcAssertListPlugin extends AbstractListPlugin {
    private List<Long> getsbxmxxList() {
        //权限处理
        DynamicObject[] sbxmObject = getsbxmxxdetail();
        // A null result yields an empty id list instead of failing in the stream.
        if (sbxmObject != null) {
            // Only the ids are kept, because the caller builds an id IN filter from them.
            return Arrays.stream(sbxmObject).map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    private DynamicObject[] getsbxmxxdetail() {
        // Every project query is limited to these orgs, so the combo list and the F7 picker show
        // the same permitted set.
        List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
        QFilter filter = new QFilter("eprojectstatus", QCP.equals, "1");//立项
        filter.and(new QFilter("enable", QCP.equals, "1"));//启用
        filter.and(new QFilter("status", QCP.equals, "C"));//审核完成
        filter.and(new QFilter("org", QCP.in, orgList));//组织权限
        return BusinessDataServiceHelper.load("rdesd_sbxmxx", "id,name", new QFilter[]{filter});
    }

    /**
     * 过滤面板初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns(); //获取过滤面板 可设置列
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if ("sbxmnumber.fbasedataid.id".equals(fieldName)) {//设置项目名称-下拉列表--项目编号
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // The panel's current combo count is the cap, so the list can shrink but never
                // grows past what was configured.
                List<ComboItem> sbxmnumberCombos = getOrgComboItem(column.getComboItems().size());
                column.setComboItems(sbxmnumberCombos);
            }
        }
    }

    /**
     * 设置项目编码下拉值
     */
    private List<ComboItem> getOrgComboItem(int maxCount) {
        DynamicObject[] sbxmxxList = getsbxmxxdetail();
        // The cap is the smaller of the record count and maxCount: 10 records with maxCount 3 give
        // 3 items, and maxCount 0 gives an empty list.
        int forlength = sbxmxxList.length <= maxCount ? sbxmxxList.length : maxCount;
        List<ComboItem> combos = new ArrayList<>(forlength);
        for (int i = 0; i < forlength; i++) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(sbxmxxList[i].getString("name")));
            // The id is stored as a string because the filter column is keyed on the base data id.
            item.setValue(sbxmxxList[i].getString("id"));//id
            combos.add(item);
        }
        return combos;
    }

    /**
     * 过滤面板F7事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The same permission filter covers both the multi-select path and the plain id path of
        // the project field.
        if ("sbxmnumber.fbasedataid.id".equals(args.getFieldName()) || "sbxmnumber.id".equals(args.getFieldName())) { //项目编号权限控制
            List<Long> orgList = getsbxmxxList();//权限控制
            args.getCustomQFilters().add(new QFilter("id", QCP.in, orgList));
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 新增按钮时 把过滤条件中的会计主体id传递给 新增/编辑 主体的form
        // 会计主体
        String oid = null;
        List taxOrgList = this.getControlFilters().getFilter("accountorg.id");
        // An org id is passed only when exactly one non-blank org is in the filter; with two orgs
        // selected or none, oid stays null.
        oid = taxOrgList!=null && taxOrgList.size() == 1 && !"".equalsIgnoreCase(taxOrgList.get(0).toString()) ? String.valueOf(taxOrgList.get(0)) : null;
        e.getParameter().setCustomParam("accountorg", oid);
    }

}
