/*
 * Bill form plugin for an asset record, tied to the list plugin in this package through the
 * "accountorg" custom parameter. A new record takes its accounting org from that parameter. In
 * edit status the accounting org, tax org and asset code fields are locked. Project selection does
 * not use the normal picker: it opens the rdesd_kjjkccost modal form, and closedCallBack copies
 * back the project ids, a cost value and per-project amounts into the entry grid. The asset code
 * and tax org pickers are filtered by the accounting org already chosen, so that org has to be set
 * before those lookups mean anything.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;

public class KjjkcAssetFormPlugin extends AbstractListPlugin  implements BeforeF7SelectListener {

    public void afterBindData(EventObject e) {
        BaseView baseView = (BaseView) e.getSource();
        // Only edit status locks the fields; a new record leaves them editable so the keys can be
        // filled in.
        if (OperationStatus.EDIT.equals(baseView.getFormShowParameter().getStatus())) {
            getView().setEnable(false, new String[] { "accountorg" });
            // 添加对于状态为edit时候可编辑性
            getView().setEnable(false, new String[] { "taxcorg" });
            getView().setEnable(false, new String[] { "assetcode" });
        }
    }

    public void afterCreateNewData(EventObject e) {
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("accountorg");
        // Without the parameter, for example when no single org was selected in the list, the
        // field stays empty.
        if (!ObjectUtils.isEmpty(orgid)) {
            getModel().setValue("accountorg",orgid);
        }
    }
    @Override
    public void registerListener(EventObject e) {
        // This one plugin listens for three fields, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit orgs = this.getView().getControl("sbxmnumber");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit assetcode = this.getView().getControl("assetcode");
        assetcode.addBeforeF7SelectListener(this);
        BasedataEdit taxcorg = this.getView().getControl("taxcorg");
        taxcorg.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("sbxmnumber".equalsIgnoreCase(name)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rdesd_kjjkccost");
            showParameter.setParentPageId(getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id here must match the one checked in closedCallBack, or the returned
            // data is ignored.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rdesd_kjjkccost");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
            // Cancelling stops the standard base data picker so that only the modal form is shown.
            evt.setCancel(true);
        } else if ("assetcode".equalsIgnoreCase(name)) {

            // Filters by the selected accountorg; when none is chosen yet the filter matches no asset.
            QFilter taxationsysidQ = new QFilter("taxorg","=",getModel().getDataEntity().getLong("accountorg.id"));
            evt.getCustomQFilters().add(taxationsysidQ);
        } else if ("taxcorg".equalsIgnoreCase(name)) {

            Long taxorg = getModel().getDataEntity().getLong("accountorg.id");
            // Tax orgs linked to the chosen accounting org are looked up first, then narrowed by
            // permission below.
            TaxResult<List<Long>> result = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(taxorg);
            if (result.isSuccess() && CollectionUtils.isNotEmpty((Collection) result.getData())) {
                List<Long> idList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
                // Only orgs that are both taxpayer orgs the user is permitted to see and linked to
                // the accounting org stay in the list. For example, permitted {1,2,3} and linked
                // {2,4} leave {2}.
                idList.retainAll((Collection) result.getData());
                QFilter qFilter = new QFilter("id", QCP.in, idList);
                evt.addCustomQFilter(qFilter);
            } else {
                // A failed lookup or an empty relation gives an id filter with no values.
                QFilter qFilter = new QFilter("id", QCP.in, new ArrayList<>());
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("rdesd_kjjkccost".equals(closedCallBackEvent.getActionId())) {
            Map<String,Object> returnData = (Map<String,Object>)closedCallBackEvent.getReturnData();
            // A close without return data, such as a cancel, leaves the record unchanged.
            if (returnData!=null && returnData.containsKey("sbxmIdList")) {
                List<Object> sbxmIdList = (List<Object>)returnData.get("sbxmIdList");
                // The multi-select project field is set to all of the returned ids at once.
                getModel().setValue("sbxmnumber",sbxmIdList.toArray());
                getModel().setValue("kjjkccost",returnData.get("kjjkccost"));
                Map<Long, BigDecimal> entryMap = (Map<Long, BigDecimal>)returnData.get("entryMap");
                // Existing rows are cleared first so the grid holds exactly one row per returned
                // project, not old rows plus new ones.
                getModel().deleteEntryData("entryentity" );
                for (Map.Entry<Long, BigDecimal> map : entryMap.entrySet()) {
                    int row = getModel().createNewEntryRow("entryentity");
                    // Each map key, a project id, goes into sbxmdetail, and its amount goes into
                    // thisintangibleassets on the same new row.
                    getModel().setValue("sbxmdetail", map.getKey(),row);
                    getModel().setValue("thisintangibleassets", map.getValue(),row);
                }
            }
        }
    }
}
