// Stand-in for the other module's OCR helpers: runs an action showing its failure, and asks for the privacy consent.
package kd.mpscmm.msbd.workbench.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IdentifyUtils {

    public static void executeWithCatchException(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static boolean checkGaiPrivacy(IFormView view, IFormPlugin plugin) {
        for (String type : new String[]{"tenantAgreement", "userAgreement"}) {
            Object agree = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", type);
            if (!Boolean.TRUE.equals(agree)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("gai_privacy_agreement");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("agreementType", type);
                parameter.setCloseCallBack(new CloseCallBack(plugin, type));
                view.showForm(parameter);
                return false;
            }
        }
        return true;
    }
}
