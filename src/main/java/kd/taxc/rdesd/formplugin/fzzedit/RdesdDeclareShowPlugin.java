/*
 * When new data is created, this forwards the form's own custom params to a bdtaxr_declare_new
 * form embedded in the flexpanelap container. Before that, it deserializes declareRequestData to
 * add its sheet name as sheetname, then re-serializes the request. It also records the child
 * form's page id in the grandparent view's page cache under declarepageid.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class RdesdDeclareShowPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        // declareRequestData must hold JSON for a DeclareRequestModel. The puts below go into the
        // map returned by getCustomParams, and that map is then passed as the child's params.
        DeclareRequestModel requestModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String) showParameter.get("declareRequestData"), DeclareRequestModel.class);
        showParameter.put("sheetname", requestModel.getSheetName());
        showParameter.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId("bdtaxr_declare_new");
        param.setCustomParams(showParameter);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        // The page id is taken and cached, then saveChanges is called, all before showForm opens
        // the child.
        String pageid = param.getPageId();
        IPageCache parCache = getView().getParentView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        parCache.saveChanges();
        this.getView().showForm(param);
        this.getView().updateView();
    }
}
