// Stand-in for the host platform's form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    String getFormId();
    IDataModel getModel();
    IPageCache getPageCache();
    FormShowParameter getFormShowParameter();
    IFormView getParentView();
    IFormView getView(String pageId);
    <T extends Control> T getControl(String key);
    <T> T getService(Class<T> type);

    void showErrorNotification(String msg);
    void showTipNotification(String msg);
    void showSuccessNotification(String msg);
    void showOperationResult(OperationResult result);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);
    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void updateView();
    void updateView(String key);
    void updateControlMetadata(String key, Map<String, Object> metadata);
    void sendFormAction(IFormView view);
    void download(String url);
    void openUrl(String url);

    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, OperateOption option);
    void returnDataToParent(Object data);
    Object getReturnData();
    void close();
}
