/*
 * Reads, hides and shows the soft keyboard through InputMethodManager, judging visibility by how
 * much of the window's height is covered.
 */
package cn.com.jalrilia.libray.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * True when the window's visible frame is more than 200 px shorter than its root view.
     */
    public static boolean isSoftInputVisible(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Rect r = new Rect();
        decor.getWindowVisibleDisplayFrame(r);
        // Example: a root height of 1920 with a visible bottom of 1100 gives 820, so true; a
        // bottom of 1860, with a 60 px bar, gives false.
        return decor.getRootView().getHeight() - r.bottom > 200;
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without focus, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(View view) {
        // requestFocus does nothing on a view that cannot take focus, so focusability is switched
        // on first.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }
}
