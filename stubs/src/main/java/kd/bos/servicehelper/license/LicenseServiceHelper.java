// Stand-in for the host platform's licence server, which can't be had here: it always refuses, and the product version
// it reports is a fixed one that every licence check still applies to. No setting changes either.
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private static final String PRODUCT_VERSION = "7.0";

    private LicenseServiceHelper() {
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /** Whether the user is in the licence group: never, here. */
    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, "No licence: user " + userId + " is not in licence group " + groupId + ".");
    }

    /** The licence notice form, showing the message. */
    public static FormShowParameter buildNoticeFormShowParameter(String msg, List<?> details) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_licensenotice");
        parameter.setCustomParam("msg", msg);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
