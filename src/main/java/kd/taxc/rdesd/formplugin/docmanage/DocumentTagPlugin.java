/*
 * When a document tag form opens in edit mode and the record is already referenced as
 * rdesd_document_tag base data, disables its docuse field.
 */
package kd.taxc.rdesd.formplugin.docmanage;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class DocumentTagPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BaseView baseView = (BaseView) e.getSource();
        OperationStatus status = baseView.getFormShowParameter().getStatus();
        // The reference check runs only in edit status; other statuses leave docuse as the form
        // defines it.
        if(OperationStatus.EDIT.equals(status)){
            boolean referenceResult = BaseDataRefrenceHelper.isRefrenced("rdesd_document_tag", this.getModel().getValue("id"));
            if(referenceResult){
                this.getView().setEnable(false, "docuse");
            }
        }
    }
}
