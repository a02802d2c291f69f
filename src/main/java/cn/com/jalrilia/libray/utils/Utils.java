/*
 * Keeps a static Application. Its lifecycle callbacks add each created activity to
 * ActivityUtils.ACTIVITIES and remove it when destroyed. getApp returns null until init has run.
 */
package cn.com.jalrilia.libray.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Holds the Application and keeps ActivityUtils' activity stack through lifecycle callbacks.
 */
public class Utils {

    private static Application sApp;

    /**
     * Only creation and destruction change the list; the other callbacks are left empty.
     */
    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityUtils.ACTIVITIES.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityUtils.ACTIVITIES.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    public static void init(Application app) {
        // Unhooking from the earlier Application keeps a repeated init on the same app from
        // registering the callbacks twice, which would add every activity twice.
        if (sApp != null) sApp.unregisterActivityLifecycleCallbacks(CALLBACKS);
        sApp = app;
        // Drops activities recorded under a previous init.
        ActivityUtils.ACTIVITIES.clear();
        app.registerActivityLifecycleCallbacks(CALLBACKS);
    }

    public static Application getApp() {
        return sApp;
    }
}
