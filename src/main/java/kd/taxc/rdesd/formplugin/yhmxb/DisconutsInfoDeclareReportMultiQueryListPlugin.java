/*
 * Drives the declaration list for template type rdesd_yhmx under model TSD001, building on
 * AbstractDeclareReportMultiQueryListPlugin. Each row's accountsettype is passed on as the version
 * param. Seven listed operations must pass a license check before the base class handles them.
 * After an operation runs, the list refreshes, and validation messages are shown either as one
 * notification or as a single modal result with one message per line.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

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

/**
 * 优惠明细表申报列表
 */
public class DisconutsInfoDeclareReportMultiQueryListPlugin  extends AbstractDeclareReportMultiQueryListPlugin {
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        // The row's accountsettype is sent under the "version" key.
        customParams.put("version", object.getString("accountsettype"));
    }
    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }
    @Override
    protected List<String> getTemplateTypeList() {
        List<String> types = new ArrayList<>(2);
        types.add("rdesd_yhmx");
        return types;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate){
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            // If the license check fails for one of these operations, the operation is cancelled
            // and the base class is never called; any other operation goes straight to super.
            if (Stream.of("new","delete","submit","unsubmit","audit","unaudit","import").anyMatch(op->op.equals(operateKey))){
                if (!RdesdLicenseCheckBusinessImpl.particularityLicenseCheck(this.getView())){
                    args.setCancel(true);
                    return;
                }
            }
        }
        super.beforeDoOperation(args);
    }


    @Override
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        // The refresh runs on every outcome, before any message is handled.
        this.getView().invokeOperation("refresh");
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // When the result will not show its own message, this method shows it instead: one message
        // as an error notification, or several messages joined with the platform line separator.
        if (!evt.getOperationResult().isShowMessage()){
            if (ObjectUtils.isNotEmpty(allErrorOrValidateInfo) && allErrorOrValidateInfo.size()==1){
                this.getView().showErrorNotification(allErrorOrValidateInfo.get(0).getMessage());
            }else if (ObjectUtils.isNotEmpty(allErrorOrValidateInfo)){
                StringBuilder msg = new StringBuilder();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    msg.append(operateInfo.getMessage());
                    msg.append(SEPARATOR);
                }
                // The open style is switched to modal before the combined messages are shown as a
                // failed OperationResult.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg.toString());
                this.getView().showOperationResult(operationResult);
            }
            // Returns false whenever this method has handled the messages itself. Otherwise it
            // returns true only when the result carries no errors or validation info.
            return false;
        }else {
            if (ObjectUtils.isNotEmpty(evt.getOperationResult().getAllErrorOrValidateInfo())){
                return false;
            }
            return true;
        }
    }
}
