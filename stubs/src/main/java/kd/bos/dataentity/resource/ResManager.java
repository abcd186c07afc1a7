// Stand-in for the host platform: localised texts; a text is given in the code's own language and returned as it is.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
