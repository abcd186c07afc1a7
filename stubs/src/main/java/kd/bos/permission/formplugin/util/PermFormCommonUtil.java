// Stand-in for the host platform: closes a form on the client, its changes dropped.
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;

public class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    public static void closeClientForm(IFormView view) {
        view.getModel().setDataChanged(false);
        view.close();
    }
}
