/*
 * Every public method ends in show, which either makes the toast right away on the main thread or
 * posts it there. The context is always the Application from Utils, so Utils.init must have run
 * first.
 */
package cn.com.jalrilia.libray.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on the main thread, from any thread. A null text shows nothing.
 */
public class ToastUtils {

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(int resId) {
        // getText runs on the calling thread; only building and showing the toast move to the main
        // thread.
        show(Utils.getApp().getText(resId), Toast.LENGTH_SHORT);
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(CharSequence text, int duration) {
        if (text == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(Utils.getApp(), text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Utils.getApp(), text, duration).show());
        }
    }
}
