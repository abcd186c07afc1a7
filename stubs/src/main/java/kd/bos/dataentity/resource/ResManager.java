<<<<<<< HEAD
// Stand-in for the host platform: localised texts; a text is given in the code's own language and returned as it is.
=======
// Stand-in for the host platform: localized texts; the stand-in answers the given default text.
>>>>>>> main
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

<<<<<<< HEAD
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
=======
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
>>>>>>> main
        return text;
    }
}
