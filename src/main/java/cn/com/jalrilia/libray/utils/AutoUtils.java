/*
 * Scales design pixels by the screen width divided by 750. A 1080 px wide screen gives a factor of
 * 1.44, so 100 design px become 144 px. auto walks a view tree, multiplying layout sizes, margins,
 * padding and text size. It records each view in a weak set, so a second call on the same view
 * does nothing.
 */
package cn.com.jalrilia.libray.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Scales sizes given in design pixels (a 750 px wide design) to the screen's width.
 */
public class AutoUtils {

    private static final float DESIGN_WIDTH = 750f;
    /**
     * Weak keys let views be garbage-collected. Membership marks a view as already scaled so the
     * factor is not applied twice.
     */
    private static final Set<View> SCALED = Collections.newSetFromMap(new WeakHashMap<>());

    private static float scale() {
        return Resources.getSystem().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }

    public static float getDisplayTextSize(double designPx) {
        return (float) (designPx * scale());
    }

    /**
     * Scales the view's fixed sizes, margins, padding and text, and those of its children; a view
     * already scaled is left as it is.
     */
    public static void auto(View view) {
        if (!SCALED.add(view)) return;
        float s = scale();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // Only positive sizes are scaled. MATCH_PARENT and WRAP_CONTENT are negative constants
            // and stay as they are.
            if (lp.width > 0) lp.width = (int) (lp.width * s);
            if (lp.height > 0) lp.height = (int) (lp.height * s);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                // The int casts truncate, so a margin of 15 at a factor of 1.44 becomes 21, not
                // 22.
                mlp.setMargins((int) (mlp.leftMargin * s), (int) (mlp.topMargin * s),
                        (int) (mlp.rightMargin * s), (int) (mlp.bottomMargin * s));
            }
            view.setLayoutParams(lp);
        }
        view.setPadding((int) (view.getPaddingLeft() * s), (int) (view.getPaddingTop() * s),
                (int) (view.getPaddingRight() * s), (int) (view.getPaddingBottom() * s));
        // Scales from the current pixel size. autoTextSize keeps no record of its own, so only the
        // check in auto prevents a repeat.
        if (view instanceof TextView) autoTextSize((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each child goes through the same check, so a child that was already scaled is
                // skipped.
                auto(group.getChildAt(i));
            }
        }
    }

    public static void autoTextSize(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale());
    }
}
