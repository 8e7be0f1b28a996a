/*
 * Fills a grid with R&D auxiliary-ledger totals per declaration item and lets the user drill into
 * one item. On new data, it reads the org, period, type and operation status from the custom
 * params and checks that a summary info record exists. It then loads the rows of the matching
 * expenditure type, reading the _tp tables when the status is EDIT. A row click stores the
 * selected item and expenditure type in the page cache of the view two levels up. A hyperlink
 * click opens the rdesd_mxb_rpt report in a new main tab. registerListener has to run for either
 * grid event to reach this plugin.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MxbHzPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener {
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String type = (String) customParams.get("type");
        // If the org or either period bound is missing, the method returns and leaves the grid
        // untouched.
        if (StringUtils.isEmpty(orgid) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
            return;
        }
        //研发汇总信息表
        String operationStatus = (String) customParams.get("OperationStatus");
        // Only the status EDIT, compared case-insensitively, selects the _tp draft tables; any
        // other status, including null, uses the standard tables.
        String infoTable = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid));
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate).and("skssqz", QCP.equals, endDate);
        // If no info record matches the org and period, the method returns without clearing the
        // grid.
        boolean exists = QueryServiceHelper.exists(infoTable, new QFilter[]{orgFilter, skssqqzFilter});
        if (!exists) {
            return;
        }
        //支出类型名称
        String cost = "cost".equalsIgnoreCase(type) ? ResManager.loadKDString("费用化", "MxbHzPlugin_2", "taxc-rdesd", new Object[0]) : ResManager.loadKDString("资本化", "MxbHzPlugin_3", "taxc-rdesd", new Object[0]);
        //研发汇总数据
        String tbaleName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_zc_tp" : "rdesd_fzz_zc";
        // zclx is stored as the localized label text. Type "cost" therefore filters on the 费用化
        // label, and any other type, including null, filters on the 资本化 label.
        QFilter zclxFilter = new QFilter("zclx", QCP.equals, cost);
        DynamicObjectCollection rdesdFzzHzEntity = QueryServiceHelper.query(tbaleName, MetadataUtil.getAllFieldString(tbaleName)
                , new QFilter[]{orgFilter, skssqqzFilter, zclxFilter});
        List<DynamicObject> mxInfoList = new ArrayList<>(rdesdFzzHzEntity);
        // The grid is cleared before refilling, so an empty result leaves no stale rows.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(mxInfoList)) {
            // Because the grid was just emptied, the new rows are 0..n-1, and the loop index
            // selects both the grid row and the record.
            this.getModel().batchCreateNewEntryRow("entryentity", mxInfoList.size());
            for (int row = 0; row < mxInfoList.size(); row++) {
                DynamicObject fzzEntity = mxInfoList.get(row);
                // taxorg comes from the request param rather than from the queried record.
                this.getModel().setValue("taxorg", Long.parseLong(orgid), row);
                this.getModel().setValue("sbxm", fzzEntity.get("sbxm"), row);
                this.getModel().setValue("wcqk", fzzEntity.get("wcqk"), row);
                this.getModel().setValue("zclx", fzzEntity.get("zclx"), row);
                // Each category amount of the summary record fills the jehj…xj column with the
                // same stem; for example, ryrg fills jehjryrgxj.
                this.getModel().setValue("jehjryrgxj", fzzEntity.get("ryrg"), row);
                this.getModel().setValue("jehjzjtrxj", fzzEntity.get("zjtr"), row);
                this.getModel().setValue("jehjzjfyxj", fzzEntity.get("zjfy"), row);
                this.getModel().setValue("jehjwxzctxxj", fzzEntity.get("wxzctx"), row);
                this.getModel().setValue("jehjxcpsjfxj", fzzEntity.get("xcpsjf"), row);
                this.getModel().setValue("jehjqtxj", fzzEntity.get("qt"), row);
                this.getModel().setValue("jehjjnjgxj", fzzEntity.get("jnjg"), row);
                this.getModel().setValue("jehjwtjwjgxj", fzzEntity.get("wtjwjg"), row);
                // The detail column holds a fixed localized text that acts as the drill-down link.
                this.getModel().setValue("detail", ResManager.loadKDString("查看详情", "MxbHzPlugin_5", "taxc-rdesd", new Object[0]), row);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index means no entry row was hit, so nothing is recorded.
        if (evt.getRow() < 0) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(evt.getRow());
        if (dynamicObject == null) return;

        String string = dynamicObject.getString("sbxm.id");
        String zclx = dynamicObject.getString("zclx");
        // This requires a parent and a grandparent view. The value is cached there under
        // mxb_selected as "<item id>#<expenditure label>", and saveChanges must follow put for the
        // value to persist.
        IPageCache rootPageCache = getView().getParentView().getParentView().getPageCache();

        rootPageCache.put("mxb_selected", string.concat("#").concat(zclx));
        rootPageCache.saveChanges();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryentity = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(index);
        showMxb(entryentity);
    }

    public void showMxb(DynamicObject entryentity) {
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");

        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParams().get("OperationStatus");

        // The declaration item is looked up by id to get its number for the caption; if it no
        // longer exists, no report opens.
        QFilter sbxmFilter = new QFilter("id", QCP.equals, entryentity.getLong("sbxm.id"));
        DynamicObject rdesdSbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "id,number", sbxmFilter.toArray());
        if (rdesdSbxmxx == null) {
            return;
        }
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("rdesd_mxb_rpt");
        HashMap<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("taxorg", Long.parseLong(orgid));
        paramMap.put("skssqq", skssqq);
        paramMap.put("skssqz", skssqz);
        paramMap.put("sbxm", entryentity.getLong("sbxm.id"));
        paramMap.put("wcqk", entryentity.getString("wcqk"));
        paramMap.put("zclx", entryentity.getString("zclx"));
        // This converts the row's label back to a code, overwriting the label put just above:
        // "cost" when the label equals the 费用化 text, otherwise "capital".
        String zclx = ResManager.loadKDString("费用化", "MxbHzPlugin_2", "taxc-rdesd", new Object[0]).equalsIgnoreCase(entryentity.getString("zclx")) ? "cost" : "capital";
        paramMap.put("zclx", zclx);

        paramMap.put("OperationStatus", operationStatus);
        String msg = String.format(ResManager.loadKDString("%s 辅助账", "MxbHzPlugin_4", "taxc-rdesd", new Object[0]), rdesdSbxmxx.getString("number"));
        param.setCaption(msg);
        param.setCustomParams(paramMap);
        // The report opens as a new main tab targeted at the flexpanelap container.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("flexpanelap");
        getView().showForm(param);
    }
}
