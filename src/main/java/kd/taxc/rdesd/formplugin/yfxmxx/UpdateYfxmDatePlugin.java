/*
 * Lets the user set a new project end date or expense collection end date for the projects
 * selected in a parent list, checks it, and returns it to that list. When the dialog opens,
 * afterCreateNewData shows only the date fields that the two boolean custom params ask for. When
 * OK is clicked, beforeClick loads each selected rdesd_yfxmxx record and replaces the stored date
 * being updated with the dialog's value. It then checks that date against the record's other
 * dates. The dialog's dates go back to the parent and the dialog closes only if every record
 * passes; the first failure shows an error and leaves the dialog open.
 */
package kd.taxc.rdesd.formplugin.yfxmxx;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class UpdateYfxmDatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so beforeClick does its work for that button alone.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller's flags decide which date field the user can edit; a hidden field still keeps
        // whatever value the model holds.
        this.getView().setVisible((Boolean)customParams.get("is_updateenddate"), new String[]{"end"});
        this.getView().setVisible((Boolean)customParams.get("is_updategatherendtime"),new String[]{"gatherendtime"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Button)evt.getSource()).getKey();
        Map<String, Object> hashMap = new HashMap<>();
        if ("btnok".equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 保留传入参数
            hashMap.putAll(customParams);
            //	父视图为列表，拿到选中的列表项的实体id
            BillList billlist = (BillList)this.getView().getParentView().getControl("billlistap");
            // The rows come from the parent view's "billlistap" list, so this dialog must be
            // opened from that list; with no selection the click does nothing and the dialog stays
            // open.
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            //	取出已选的列表项实体id，并查询数据
            List<Object> ids = (List)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Only id and the three dates are loaded, because the checks below need nothing else.
            DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,start,end,gatherendtime",
                    new QFilter[] {new QFilter("id", "in", ids)});
            // 遍历查询到的yfxmDyo，获取其开始时间和结束时间
            for (DynamicObject yfxmDyo : load) {
                Date start = yfxmDyo.getDate("start");
                Date end = yfxmDyo.getDate("end");
                Date gatherEndtime = yfxmDyo.getDate("gatherendtime");

                // 从弹窗获取更新的结束时间或费用归集结束时间
                if ((Boolean)customParams.get("is_updateenddate")) {
                    // Only the end date is replaced here, so the record's stored gatherendtime is
                    // still checked against the new end; for example, stored 2023-06-30 against a
                    // new end of 2023-07-15 fails the last check.
                    end = getModel().getDataEntity(true).getDate("end");
                } else {
                    // In the other case the dialog's gatherendtime replaces the stored one, and
                    // the stored end date stays in force for the comparisons.
                    gatherEndtime = getModel().getDataEntity(true).getDate("gatherendtime");
                }

                // 检查开始时间是否为空
                if (start == null) {
                    // Every later comparison is against start, so one record without it stops the
                    // whole batch.
                    this.getView().showErrorNotification(ResManager.loadKDString("项目开始时间不存在。",
                            "UpdateYfxmDatePlugin_0", "taxc-rdesd", new Object[0]));
                    return;
                    // 检查结束时间是否在开始时间之前
                } else if (end != null && end.compareTo(start) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("项目结束时间不能早于项目开始时间。",
                            "UpdateYfxmDatePlugin_1", "taxc-rdesd", new Object[0]));
                    return;
                }
                if (gatherEndtime != null) {
                    // The date is compared with the last day of its own month as built by these
                    // DateUtils calls, so 2023-06-15 is rejected and 2023-06-30 passes.
                    Date dateOfMonth = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(gatherEndtime));
                    if (dateOfMonth.compareTo(gatherEndtime)!=0){
                        this.getView().showErrorNotification(ResManager.loadKDString("费用归集结束时间只能选择每月最后一日。",
                                "UpdateYfxmDatePlugin_2", "taxc-rdesd", new Object[0]));
                        return;
                    }
                    if (gatherEndtime.compareTo(start) < 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("费用归集结束时间不能早于项目开始时间。",
                                "UpdateYfxmDatePlugin_3", "taxc-rdesd", new Object[0]));
                        return;
                    }
                    // A record with no end date skips this check, so only the start date bounds
                    // the collection end.
                    if (end != null && gatherEndtime.compareTo(end) < 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("费用归集结束时间不能早于项目结束时间。",
                                "UpdateYfxmDatePlugin_4", "taxc-rdesd", new Object[0]));
                        return;
                    }
                }
            }
            // 将弹窗中的时间返回给父视图
            hashMap.put("end", getModel().getDataEntity(true).getDate("end"));
            hashMap.put("gatherendtime", getModel().getDataEntity(true).getDate("gatherendtime"));
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
    }
}
