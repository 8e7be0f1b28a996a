/*
 * Fills the "entryentity" grid with one row per record of "rdesd_fzz_gx_zc" for the org and period
 * passed in the show parameters, or of "rdesd_fzz_gx_zc_tp" when OperationStatus is EDIT. Creation
 * also stores this page's id under "step5_pageId" in the parent view's cache. It also removes any
 * earlier "mxb_selected" value from the grandparent view's page cache. Clicking a row writes that
 * row's sbxm id back under "mxb_selected". Clicking a hyperlink opens the "rdesd_mxb_gx_rpt"
 * report in a new main tab for that row's sbxm, org and period.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  明细汇总表构造代码类
 */
public class HighTechMxbHzPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener {


    @Override
    public void registerListener(EventObject e) {
        // Hyperlink and row clicks on the grid are routed to hyperLinkClick and entryRowClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache rootCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        // 缓存当前页面id
        rootCache.put("step5_pageId", this.getView().getPageId());
        // Removing the key means no sbxm counts as selected until a row is clicked after this
        // load; the saveChanges that follows is on the parent view's cache.
        this.getView().getParentView().getParentView().getPageCache().remove("mxb_selected");
        rootCache.saveChanges();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // Bounds are expected as "yyyy-MM-dd" strings.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // 查询参数不全时，不查询
        if (StringUtils.isEmpty(orgid) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
            return;
        }
        String operationStatus = (String) customParams.get("OperationStatus");
        // "EDIT" is matched in any letter case; any other value, including null, reads the base
        // table.
        String tbaleName = ("EDIT".equalsIgnoreCase(operationStatus)) ? "rdesd_fzz_gx_zc_tp" : "rdesd_fzz_gx_zc";
        // Records must match the org and both period bounds exactly.
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgid)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        // Only the listed fields are fetched, ordered by id descending, so the newest records fill
        // the first grid rows.
        DynamicObjectCollection dyoList = QueryServiceHelper.query(tbaleName, "taxorg,skssqq,skssqz,sbxm,sbxm.name,sbxm.number,wcqk,ryrgfy,zjtrfy,zjfyycqdtfy,wxzctxfy,sjfy,zbtsfyysyfy,qtfy,wtjnwbyjkffy,wtjwwbyjkffy", new QFilter[]{filter}, "id  desc");
        // With no records the method returns before the clear below, so any rows already in the
        // grid stay.
        if (CollectionUtils.isEmpty(dyoList)){
            return;
        }
        List<DynamicObject> mxInfoList = new ArrayList<>(dyoList);
        getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(mxInfoList)) {
            // The loop's row numbers 0 to n-1 assume the batch rows start at 0 after the clear.
            getModel().batchCreateNewEntryRow("entryentity", mxInfoList.size());
            // All setValue calls run between beginInit and endInit, and updateView afterwards
            // pushes the filled grid to the client.
            getModel().beginInit();
            for (int row = 0; row < mxInfoList.size(); row++) {
                DynamicObject mxInfo = mxInfoList.get(row);
                getModel().setValue("taxorg", mxInfo.get("taxorg"), row);
                getModel().setValue("sbxm", mxInfo.get("sbxm"), row);
                getModel().setValue("wcqk", mxInfo.get("wcqk"), row);
                getModel().setValue("ryrgfy", mxInfo.get("ryrgfy"), row);
                getModel().setValue("zjtrfy", mxInfo.get("zjtrfy"), row);
                getModel().setValue("zjfyycqdtfy", mxInfo.get("zjfyycqdtfy"), row);
                getModel().setValue("wxzctxfy", mxInfo.get("wxzctxfy"), row);
                getModel().setValue("sjfy", mxInfo.get("sjfy"), row);
                getModel().setValue("zbtsfyysyfy", mxInfo.get("zbtsfyysyfy"), row);
                getModel().setValue("qtfy", mxInfo.get("qtfy"), row);
                getModel().setValue("wtjnwbyjkffy", mxInfo.get("wtjnwbyjkffy"), row);
                getModel().setValue("wtjwwbyjkffy", mxInfo.get("wtjwwbyjkffy"), row);
                // Every row gets the same localized text in the detail column.
                getModel().setValue("detail", ResManager.loadKDString("查看详情","HighTechMxbHzPlugin_0","taxc-rdesd",new Object[0]), row);
            }
            getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index is ignored.
        if(evt.getRow()<0){
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel()
            .getEntryEntity("entryentity")
            .get(evt.getRow());
        if (dynamicObject == null){
            return;
        }
        // The id is stored as a string, and null when the row has no sbxm.
        String sbxmId = dynamicObject.getString("sbxm.id");
        // The selection is written to the cache of the grandparent view, two levels above this
        // form, the same cache afterCreateNewData clears it from.
        IPageCache rootPageCache = (IPageCache) this.getView().getParentView().getParentView().getPageCache();
        rootPageCache.put("mxb_selected",sbxmId);
        // Saving makes the selection visible to other forms reading that grandparent cache.
        rootPageCache.saveChanges();

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取到点击的分录单据数据包
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject entry = (DynamicObject) getModel().getEntryEntity("entryentity").get(index);
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        // sbxm id is read as a long and wcqk as a string from the clicked row; the org id is sent
        // under both "orgid" and "taxorg".
        long sbxmId = entry.getLong("sbxm.id");
        String wcqk = entry.getString("wcqk");
        String operationStatus = (String) getView().getFormShowParameter().getCustomParams().get("OperationStatus");
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("skssqq",skssqq);
        customParams.put("skssqz",skssqz);
        customParams.put("orgid",orgid);
        customParams.put("taxorg",orgid);
        customParams.put("sbxmId",sbxmId);
        customParams.put("wcqk",wcqk);
        customParams.put("OperationStatus",operationStatus);
        // 根据orgid，skssqq,skssqz,sbxm 打开辅助账明细
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("rdesd_mxb_gx_rpt");
        // The caption puts the row's sbxm number into the localized "%s 辅助账" pattern, e.g. number
        // "A01" gives "A01 辅助账".
        String msg = String.format(ResManager.loadKDString("%s 辅助账","HighTechMxbHzPlugin_1","taxc-rdesd",new Object[0]),entry.getString("sbxm.number"));
        param.setCaption(msg);
        param.setCustomParams(customParams);
        // Opens as a new main tab, unlike the modal report opened by the step-four plugin.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

}
