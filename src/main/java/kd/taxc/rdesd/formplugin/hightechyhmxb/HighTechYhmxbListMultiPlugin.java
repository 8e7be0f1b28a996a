/*
 * Drives the declaration list for template type rdesd_gxqyyhmx under the TSD001 model, on top of
 * the shared multi-query list base. Before seven operations that create, remove, submit, audit or
 * import data, a license check runs and can cancel the operation. After an operation,
 * setCustomCheckInfo refreshes the list and decides how error or validation info is shown.
 */
package kd.taxc.rdesd.formplugin.hightechyhmxb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.rdesd.business.license.RdesdLicenseCheckBusinessImpl;

import org.apache.commons.lang3.ObjectUtils;

public class HighTechYhmxbListMultiPlugin extends AbstractDeclareReportMultiQueryListPlugin  {
    /**
     * Joins messages in the multi-error dialog so that each message sits on its own line for the
     * running platform.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {

    }

    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    protected List<String> getTemplateTypeList(){
        List<String> types = new ArrayList<>(2);
        types.add("rdesd_gxqyyhmx");
        return types;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate) {
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            // Only these keys need the license check; any other operation goes straight to the
            // base class.
            if (Stream.of("new", "delete", "submit", "unsubmit", "audit", "unaudit", "import").anyMatch(p->p.equals(operateKey))) {
                boolean particularityLicenseCheck = RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(getView());
                if(!particularityLicenseCheck){
                    // Returning here also skips super.beforeDoOperation, so the base checks never
                    // run for a canceled operation.
                    args.setCancel(true);
                    return;
                }
            }
        }
        super.beforeDoOperation(args);
    }

    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        // The refresh is issued before the result is inspected, so the list is reloaded on every
        // path, whether the operation succeeded or failed.
        this.getView().invokeOperation("refresh");
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // When the result shows its own message, display is left to it, and the method returns
        // false only if info is present.
        if (evt.getOperationResult().isShowMessage()) {
            if(ObjectUtils.isNotEmpty(evt.getOperationResult().getAllErrorOrValidateInfo())){
                return false;
            }
        } else {
            // One message goes to a notification; two or more are joined into one failed
            // OperationResult shown modally.
            if(ObjectUtils.isNotEmpty(allErrorOrValidateInfo) && allErrorOrValidateInfo.size() == 1){
                this.getView().showErrorNotification(allErrorOrValidateInfo.get(0).getMessage());
            } else if(ObjectUtils.isNotEmpty(allErrorOrValidateInfo)) {
                StringBuilder msg1 = new StringBuilder();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    msg1.append(operateInfo.getMessage());
                    msg1.append(SEPARATOR);
                }
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg1.toString());
                this.getView().showOperationResult(operationResult);
            }
            // Without its own message the method returns false even when there is no info to show.
            return false;
        }
        return true;
    }
}
