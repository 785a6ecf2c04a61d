// Stand-in for the host's form view interface (implemented by kd.bos.mvc.form.FormView).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getView(String pageId);

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int milliseconds);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames, String customValue);

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void updateView(String key, int row);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showMessage(String message);

    void returnDataToParent(Object data);

    void invokeOperation(String operateKey);

    /**
     * In this stub the option is ignored and the call only forwards the operation key, whereas the
     * host's view runs the operation with the given option.
     */
    default void invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        invokeOperation(operateKey);
    }

    void close();
}
