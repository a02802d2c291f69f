package cn.com.jalrilia.libray.utils;

public class StringUtils {

    /**
     * True only for null or "" (no trimming).
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String nullStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Cuts s to maxLen characters followed by "..."; null gives "".
     */
    public static String formatStr(String s, int maxLen) {
        if (s == null) return "";
        return s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
    }

    /**
     * True when s is an integer within min..max, both included.
     */
    public static boolean isNumberRange(String s, int min, int max) {
        try {
            int value = Integer.parseInt(s);
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
