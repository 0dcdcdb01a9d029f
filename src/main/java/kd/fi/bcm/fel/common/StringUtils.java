/*
 * Null-or-empty checks; whitespace counts as content, so " " is not empty.
 */
package kd.fi.bcm.fel.common;

/**
 * Checks on texts.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
