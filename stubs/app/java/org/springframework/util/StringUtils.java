/*
 * Stand-in for the StringUtils the app imports from org.springframework.util: the app calls it in
 * commons-lang style, which Spring's class lacks, so each call hands on to commons-lang 2.6.
 */
package org.springframework.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        return org.apache.commons.lang.StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang.StringUtils.isNotBlank(str);
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isEmpty(str);
    }

    public static String substringAfter(String str, String separator) {
        return org.apache.commons.lang.StringUtils.substringAfter(str, separator);
    }

    public static String substringAfterLast(String str, String separator) {
        return org.apache.commons.lang.StringUtils.substringAfterLast(str, separator);
    }

    public static String substringBeforeLast(String str, String separator) {
        return org.apache.commons.lang.StringUtils.substringBeforeLast(str, separator);
    }

    public static String replace(String text, String searchString, String replacement) {
        return org.apache.commons.lang.StringUtils.replace(text, searchString, replacement);
    }

    /**
     * When both arguments are null this gives false, as Spring's method does, whereas commons-lang
     * 2.6's startsWithIgnoreCase gives true.
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return str != null && prefix != null && str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String str, String suffix) {
        return str != null && suffix != null
                && str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
