// Stand-in for the Daguerre picker's preview: pages through "images_string" from "position"; .mp4 entries play in a VideoView, "videoHint" shows below.
package com.jay.daguerre.internal;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.jay.daguerre.Daguerre;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewResourceActivity extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        List<String> items = extras.getSerializable("images_string") == null
                ? new ArrayList<String>() : (List<String>) extras.getSerializable("images_string");
        Integer position = (Integer) extras.getSerializable("position");
        String hint = extras.getString("videoHint");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                View page = createPage(items.get(index));
                container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int index, Object object) {
                container.removeView((View) object);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (hint != null) {
            TextView hintView = new TextView(this);
            hintView.setTextColor(Color.WHITE);
            hintView.setPadding(24, 24, 24, 24);
            hintView.setText(hint);
            root.addView(hintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setContentView(root);
        pager.setCurrentItem(position == null ? 0 : position);
    }

    private View createPage(String url) {
        if (url.endsWith(".mp4")) {
            FrameLayout frame = new FrameLayout(this);
            VideoView video = new VideoView(this);
            video.setVideoURI(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
            video.setMediaController(new MediaController(this));
            frame.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return frame;
        }
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (Daguerre.getImageLoader() != null) {
            Daguerre.getImageLoader().loadPreviewImage(this, image, url, true, false);
        } else {
            image.setImageURI(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
        }
        return image;
    }
}
