/*
 * Shrinks ViewPager pages vertically as they move away from the centre, keeping at least 90% of
 * their height.
 */
package cn.com.jalrilia.chinesemedicine.widget.banner.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleYTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1) {
            view.setScaleY(MIN_SCALE);
        } else if (position <= 1) {
            // Only pages within 0.1 of the centre grow above the floor: position 0.05 gives 0.95,
            // while 0.5 gives 0.5 and is lifted to 0.9.
            view.setScaleY(Math.max(MIN_SCALE, 1 - Math.abs(position)));
        } else {
            view.setScaleY(MIN_SCALE);
        }

    }
}
