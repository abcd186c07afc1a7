// Stand-in for the host platform: the view of an open form: its model, controls, states, messages and the forms it shows.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    void sendFormAction(IFormView view);

    <T extends Control> T getControl(String key);

    String getEntityId();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    /** The open page of that id, or null. */
    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue);

    /** With the buttons' captions given by answer value. */
    /** A confirmation that no plug-in hears the answer of. */
    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** Changes a control's metadata (such as its text) while the form is open. */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
        ((kd.bos.stub.View) this).setState(key, "metadata", metadata);
    }

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    void showMessage(String message, String detail, MessageTypes type);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void hideLoading();


    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void close();

    void returnDataToParent(Object data);
}
