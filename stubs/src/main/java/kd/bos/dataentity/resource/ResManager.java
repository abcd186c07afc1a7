// Stand-in for the host platform: localized texts; the stand-in answers the given default text.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
