/*
 * Starts and finishes activities using ACTIVITIES, a list kept oldest first whose last entry
 * counts as the top. Starting uses the top activity as context, or else the application context
 * with a new-task flag. The finish helpers loop over copies of the list, so changes to the shared
 * list during a loop do not disturb the iteration.
 */
package cn.com.jalrilia.libray.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Starts and finishes activities over the stack of created, not yet destroyed activities
 * (oldest first) that Utils.init keeps.
 */
public class ActivityUtils {

    /**
     * Filled and emptied outside this class. getLast returns the newest activity.
     */
    static final LinkedList<Activity> ACTIVITIES = new LinkedList<>();

    public static Activity getTopActivity() {
        return ACTIVITIES.isEmpty() ? null : ACTIVITIES.getLast();
    }

    public static void startActivity(Class<?> clz) {
        startActivity(null, clz);
    }

    public static void startActivity(Bundle extras, Class<?> clz) {
        // Falls back to the application context when no activity is recorded.
        Context context = getTopActivity() != null ? getTopActivity() : Utils.getApp();
        Intent intent = new Intent(context, clz);
        if (extras != null) intent.putExtras(extras);
        startActivity(intent);
    }

    public static void startActivity(Intent intent) {
        Context context = getTopActivity();
        if (context == null) {
            context = Utils.getApp();
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    public static void finishActivity(Class<?> clz) {
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            // Matches the exact class only, so subclasses are not finished.
            if (activity.getClass() == clz) activity.finish();
        }
    }

    /**
     * Finishes every activity above the newest clz, and clz itself when includeSelf.
     */
    public static void finishToActivity(Class<?> clz, boolean includeSelf) {
        List<Activity> list = new ArrayList<>(ACTIVITIES);
        // Walks from the newest entry down. For a stack A, B, C, D and clz B, it finishes D and C,
        // then B only when includeSelf is set. If clz is absent, every activity is finished.
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity activity = list.get(i);
            if (activity.getClass() == clz) {
                if (includeSelf) activity.finish();
                return;
            }
            activity.finish();
        }
    }

    public static boolean isActivityExistsInStack(Class<?> clz) {
        for (Activity activity : ACTIVITIES) {
            if (activity.getClass() == clz) return true;
        }
        return false;
    }
}
