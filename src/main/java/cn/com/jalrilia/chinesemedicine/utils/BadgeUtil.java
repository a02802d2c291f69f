/*
 * Reports the app's unread count as a broadcast that names the package and its launcher activity
 * class.
 */
package cn.com.jalrilia.chinesemedicine.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;

/**
 * Launcher-icon badge through the badge broadcast that many launchers read; launchers without it
 * ignore the broadcast.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count, @DrawableRes int iconResId) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent or component there is no activity class to name, so nothing is
        // sent.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are clamped: for example, -3 goes out as 0.
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    /**
     * Clearing the badge is just a count of 0.
     */
    public static void resetBadgeCount(Context context, @DrawableRes int iconResId) {
        setBadgeCount(context, 0, iconResId);
    }
}
