// Stand-in for the host platform: localized texts; the stand-in answers the given default text, with {0}, {1} ... filled.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
