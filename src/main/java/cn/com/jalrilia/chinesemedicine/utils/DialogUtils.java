/*
 * Declares a utility class that has no fields or methods.
 */
package cn.com.jalrilia.chinesemedicine.utils;

public class DialogUtils {
}
