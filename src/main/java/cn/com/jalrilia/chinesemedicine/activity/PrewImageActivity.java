/*
 * Full-screen viewer that pages through a list of images passed in the intent, starting at a given
 * position, with a row of dots marking the current page. onAfterView builds one PhotoView and one
 * dot per image up front, loads each image's original URL through Glide, and hands the prebuilt
 * views to a PagerAdapter. Page changes call setIndicator to move the selected dot. The back icon
 * wired in initView finishes the activity.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;

import io.rong.photoview.PhotoView;

import java.util.ArrayList;

public class PrewImageActivity extends StdpActvity {

    /**
     * Replaced in onAfterView by the "image" extra.
     */
    private ArrayList<ImageUIModel> images = new ArrayList<>();
    private ViewPager mPreviewVp;
    private int pos;
    /**
     * One PhotoView per image, index-aligned with images and with the indicator dots; the pager
     * reuses these instances rather than creating new ones.
     */
    private ArrayList<PhotoView> imgs = new ArrayList<>();
    private LinearLayout mPreviewLlIndicator;
    private Drawable selectDrawable;
    private Drawable normalDrawable;
    private ImageView mPrescribeIvBack;

    @Override
    protected String setTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        images = (ArrayList<ImageUIModel>) getIntent().getExtras().getSerializable("image");
        pos = getIntent().getExtras().getInt("position", 0);
        // This one size, taken from AutoUtils.getDisplayTextSize(15), sets each dot's width,
        // height and right-hand gap. A single LayoutParams object is shared by every dot.
        int indicatorSize = (int) AutoUtils.getDisplayTextSize(15);
        selectDrawable = getResources().getDrawable(R.drawable.indicator_selected);
        normalDrawable = getResources().getDrawable(R.drawable.indicator_normal);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
        params.rightMargin = indicatorSize;
        // The starting dot is chosen here from pos, alongside building each page.
        for (int i = 0; i < images.size(); i++) {
            View view = new View(this);
            if (pos != i) {
                view.setBackground(normalDrawable);
            } else {
                view.setBackground(selectDrawable);
            }
            view.setLayoutParams(params);
            mPreviewLlIndicator.addView(view);
            PhotoView image = new PhotoView(this);
            GlideApp.with(mAct).load(images.get(i).getOriginal_url()).into(image);
            imgs.add(image);
        }
        // Only a list of exactly one image hides the dots. An empty list leaves the dot row
        // visible with no children and gives the pager no pages.
        if (images.size() == 1) {
            mPreviewLlIndicator.setVisibility(View.GONE);
        }
        mPreviewVp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgs.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Adds the stored PhotoView for this page. destroyItem removes it from the
                // container, but it stays in imgs, so the same instance can be added again when
                // the page returns.
                PhotoView view = imgs.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // An identity check is enough because instantiateItem returns the view itself as
                // the page key.
                return view == object;
            }
        });
        mPreviewVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The pager already starts on page 0, so only a later start position needs setCurrentItem.
        if (pos > 0) {
            mPreviewVp.setCurrentItem(pos);
        }

    }

    /**
     * Marks the dot at pos as selected and every other dot as normal; a pos beyond the dot count
     * leaves all dots normal.
     */
    private void setIndicator(int pos) {
        for (int i = 0; i < mPreviewLlIndicator.getChildCount(); i++) {
            View indicator = mPreviewLlIndicator.getChildAt(i);
            if (pos == i) {
                indicator.setBackground(selectDrawable);
            } else {
                indicator.setBackground(normalDrawable);
            }

        }
    }

    @Override
    protected void initView() {
        mPreviewVp = (ViewPager) findViewById(R.id.preview_vp);
        mPreviewLlIndicator = (LinearLayout) findViewById(R.id.preview_ll_indicator);
        mPrescribeIvBack = (ImageView) findViewById(R.id.prescribe_iv_back);
        mPrescribeIvBack.setOnClickListener(v -> ActivityUtils.finishActivity(mAct));
    }
}
