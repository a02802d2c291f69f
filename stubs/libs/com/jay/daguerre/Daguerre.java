// Stand-in for the Daguerre picker: the gallery is the device's (ACTION_GET_CONTENT); the chosen file paths come back in EXTRA_RESULT_SELECTION.
package com.jay.daguerre;

import android.app.Activity;
import android.content.Intent;

import com.jay.daguerre.provider.ImageLoader;

import java.util.ArrayList;

public class Daguerre {
    public static final String EXTRA_RESULT_SELECTION = "com.jay.daguerre.RESULT_SELECTION";
    public static final String EXTRA_SPAN_COUNT = "com.jay.daguerre.SPAN_COUNT";
    public static final String EXTRA_MAX_SELECTABLE = "com.jay.daguerre.MAX_SELECTABLE";
    public static final int MIME_TYPE_IMAGE = 1;
    public static final int MIME_TYPE_VIDEO = 2;

    private static ImageLoader imageLoader;
    private final Activity activity;
    private int spanCount = 4;
    private int maxSelectable = 1;
    private int mimeType = MIME_TYPE_IMAGE;

    private Daguerre(Activity activity) {
        this.activity = activity;
    }

    public static Daguerre with(Activity activity) {
        return new Daguerre(activity);
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public Daguerre spanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public Daguerre maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public Daguerre mimeType(int mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Daguerre setImageLoader(ImageLoader loader) {
        imageLoader = loader;
        return this;
    }

    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType == MIME_TYPE_VIDEO ? "video/*" : "image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        intent.putExtra(EXTRA_SPAN_COUNT, spanCount);
        intent.putExtra(EXTRA_MAX_SELECTABLE, maxSelectable);
        return intent;
    }

    public void launch(int requestCode) {
        activity.startActivityForResult(getIntent(), requestCode);
    }

    public static ArrayList<String> obtainResultSet(Intent data) {
        ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT_SELECTION);
        return paths == null ? new ArrayList<String>() : paths;
    }

    public static String obtainResult(Intent data) {
        ArrayList<String> paths = obtainResultSet(data);
        return paths.isEmpty() ? null : paths.get(0);
    }
}
