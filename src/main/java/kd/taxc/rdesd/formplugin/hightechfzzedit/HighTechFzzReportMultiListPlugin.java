/*
 * Configures the shared declaration multi-report list for the TSD001 model and the single template
 * type "hnte_fzzhz". After an operation, setCustomCheckInfo refreshes the list, decides whether
 * the result counts as passing, and shows the errors itself when the result will not display its
 * own message.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 构建辅助账汇总表plugin类
 */
public class HighTechFzzReportMultiListPlugin extends AbstractDeclareReportMultiQueryListPlugin  {
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Adds no extra custom parameters for a row.
     */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    protected List<String> getTemplateTypeList() {
        return Collections.singletonList("hnte_fzzhz");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Defers entirely to the base class.
        super.beforeItemClick(evt);
    }

    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        // The refresh runs before any message is inspected, whatever the outcome.
        getView().invokeOperation("refresh");
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // When the result will not show its own message, one error goes to an error notification
        // and several are joined one per line and shown as a failed OperationResult; false is
        // returned even with no errors.
        if(!evt.getOperationResult().isShowMessage()) {
            if (ObjectUtils.isNotEmpty(allErrorOrValidateInfo) && allErrorOrValidateInfo.size() == 1) {
                getView().showErrorNotification(allErrorOrValidateInfo.get(0).getMessage());
            } else if(ObjectUtils.isNotEmpty(allErrorOrValidateInfo)) {
                StringBuilder msg1 = new StringBuilder();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    msg1.append(operateInfo.getMessage());
                    msg1.append(SEPARATOR);
                }
                // The view's show parameter is set to modal before the combined result is shown.
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg1.toString());
                getView().showOperationResult(operationResult);
            }
            return false;

        }else{
            // When the result shows its own message, true is returned only if there are no error
            // or validation messages.
            if (ObjectUtils.isNotEmpty(evt.getOperationResult().getAllErrorOrValidateInfo())){
                return false;
            }
            return true;
        }
    }
}
