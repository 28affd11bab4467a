package kd.bos.dataentity.resource;

/** Stand-in for the host platform: localized strings; here every string is its given text. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
