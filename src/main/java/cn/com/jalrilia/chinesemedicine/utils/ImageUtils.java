/*
 * Loads an image into an ImageView through Glide, falling back to a drawable resource. Both
 * overloads behave the same way. The Activity version hands Glide the activity, so the load is
 * tied to that activity's lifecycle.
 */
package cn.com.jalrilia.chinesemedicine.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.libray.utils.StringUtils;

public class ImageUtils {
    /**
     * 加载图片
     */
    public static void showImage(Context context, String url, ImageView targetView, @DrawableRes int defaultresouce) {
        // An empty url loads the resource itself. Otherwise the resource appears only as a
        // placeholder while the url loads.
        if (StringUtils.isEmpty(url)) {
            GlideApp.with(context).load(defaultresouce).into(targetView);
        } else {
            GlideApp.with(context).load(url).placeholder(defaultresouce).into(targetView);
        }
    }

    /**
     * 加载Activity中的图片
     */
    public static void showImage(Activity context, String url, ImageView targetView, @DrawableRes int defaultresouce) {
        if (StringUtils.isEmpty(url)) {
            GlideApp.with(context).load(defaultresouce).into(targetView);
        } else {
            GlideApp.with(context).load(url).placeholder(defaultresouce).into(targetView);
        }
    }

    private void test() {
    }
}
