package kd.bos.dataentity.utils;

/** Stand-in for the host platform: string checks. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Whether the value is null or its text is blank (multi-language text by its text). */
    public static boolean isBlank(Object value) {
        if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
            return isBlank(((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue());
        }
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String substringBefore(String text, String separator) {
        int index = text == null || separator == null ? -1 : text.indexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    public static String substringAfter(String text, String separator) {
        int index = text == null || separator == null ? -1 : text.indexOf(separator);
        return index < 0 ? "" : text.substring(index + separator.length());
    }
}
