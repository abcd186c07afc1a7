// Stand-in for the host platform: a user's options on a form, kept with the user's settings (key "<formId>.<option>").
package kd.bos.data;

import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ParameterHelper {

    private ParameterHelper() {
    }

    /** The option's value (true/false as Boolean); null when the user set none. */
    public static Object getUserOption(long userId, String formId, Object orgId, String option) {
        String value = UserConfigServiceHelper.getSetting(userId, formId + "." + option);
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
