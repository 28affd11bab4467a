package kd.bos.orm.util;

/** Stand-in for the host platform: string checks. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
