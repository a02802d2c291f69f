/*
 * Shows a list of items as a looping, auto-advancing pager with indicator dots. setPages resets
 * everything: it stops autoplay, rebuilds the dots, installs a new adapter, centres the pager and
 * starts again. With more than one item, the adapter reports LOOP copies of the data. realPosition
 * folds any pager position back onto the data with a modulo, so swipes seem endless in both
 * directions. One Handler runnable turns a page every DELAY ms and reposts itself. mIsPlaying
 * records whether autoplay is wanted, while touch and window events only cancel or repost the
 * runnable.
 */
package cn.com.jalrilia.chinesemedicine.widget.banner;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.jalrilia.chinesemedicine.widget.banner.holder.MZHolderCreator;
import cn.com.jalrilia.chinesemedicine.widget.banner.holder.MZViewHolder;
import cn.com.jalrilia.chinesemedicine.widget.banner.transformer.ScaleYTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner over a ViewPager: pages built by MZViewHolders, endless loop and autoplay when there is
 * more than one page (setPages starts it, pause stops it), and a row of indicator dots.
 */
public class MZBannerView<T> extends FrameLayout {
    /**
     * Milliseconds between automatic page turns, and also the wait before autoplay resumes after a
     * touch.
     */
    private static final int DELAY = 3000;
    /**
     * How many times the data is repeated in the adapter when looping.
     */
    private static final int LOOP = 1000;

    private final ViewPager mViewPager;
    private final LinearLayout mIndicatorContainer;
    private final Handler mHandler = new Handler();
    private final List<ImageView> mIndicators = new ArrayList<>();
    private List<T> mDatas = new ArrayList<>();
    private MZHolderCreator mHolderCreator;
    private BannerPageClickListener mPageClickListener;
    private int mIndicatorUnselected;
    private int mIndicatorSelected;
    /**
     * Whether autoplay is on. Detaching removes the runnable but keeps this true, so reattaching
     * resumes play.
     */
    private boolean mIsPlaying;

    private final Runnable mLoopRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves one page forward with animation. Three items start at page 1500 of 3000, so
            // autoplay reaches the end only after 1500 turns.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            mHandler.postDelayed(this, DELAY);
        }
    };

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mViewPager.setPageTransformer(false, new ScaleYTransformer());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicatorContainer = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
        addView(mIndicatorContainer, lp);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The dots follow the data index, not the pager position.
                selectIndicator(realPosition(position));
            }
        });
    }

    public void setIndicatorRes(int unSelectRes, int selectRes) {
        mIndicatorUnselected = unSelectRes;
        mIndicatorSelected = selectRes;
    }

    public void setIndicatorVisible(boolean visible) {
        mIndicatorContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBannerPageClickListener(BannerPageClickListener listener) {
        mPageClickListener = listener;
    }

    public void setPages(List<T> datas, MZHolderCreator mzHolderCreator) {
        // Stops any queued turn first, so an old runnable cannot advance the new adapter before
        // the new setup is done.
        pause();
        mDatas = datas == null ? new ArrayList<>() : datas;
        mHolderCreator = mzHolderCreator;
        initIndicators();
        mViewPager.setAdapter(new BannerPagerAdapter());
        // Start in the middle of the loop, on the first page, so it can go both ways.
        mViewPager.setCurrentItem(mDatas.size() > 1 ? mDatas.size() * (LOOP / 2) : 0, false);
        // Set directly because the pager may report no page change when the start page equals its
        // current one. The start page size*500 is a multiple of size, so it is item 0. For
        // example, 3 items give page 1500 and 1500 % 3 = 0.
        selectIndicator(0);
        start();
    }

    public void start() {
        // Fewer than two items leaves nothing to cycle. The flag stops a second runnable from
        // being queued, which would double the speed.
        if (mIsPlaying || mDatas.size() < 2) {
            return;
        }
        mIsPlaying = true;
        mHandler.postDelayed(mLoopRunnable, DELAY);
    }

    public void pause() {
        mIsPlaying = false;
        mHandler.removeCallbacks(mLoopRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Autoplay waits while a finger is on the banner.
        if (mIsPlaying) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Cancels the pending turn while the banner is pressed but leaves mIsPlaying true.
                mHandler.removeCallbacks(mLoopRunnable);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Removes before reposting so only one runnable is pending and the full delay
                // starts again.
                mHandler.removeCallbacks(mLoopRunnable);
                mHandler.postDelayed(mLoopRunnable, DELAY);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsPlaying) {
            // Resumes a banner that was playing when it was detached. Removing first avoids
            // queuing a second runnable.
            mHandler.removeCallbacks(mLoopRunnable);
            mHandler.postDelayed(mLoopRunnable, DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop without forgetting it, so a banner scrolled back into view plays again.
        mHandler.removeCallbacks(mLoopRunnable);
        super.onDetachedFromWindow();
    }

    private int realPosition(int position) {
        // Folds a pager position onto the data. With 4 items, page 2001 gives item 1. Empty data
        // maps to 0 so the modulo never divides by zero.
        return mDatas.isEmpty() ? 0 : position % mDatas.size();
    }

    private void initIndicators() {
        mIndicatorContainer.removeAllViews();
        mIndicators.clear();
        // A single page cannot move, so it gets no dots.
        if (mDatas.size() < 2) {
            return;
        }
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mDatas.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            mIndicatorContainer.addView(imageView, lp);
            mIndicators.add(imageView);
        }
    }

    private void selectIndicator(int position) {
        for (int i = 0; i < mIndicators.size(); i++) {
            int res = i == position ? mIndicatorSelected : mIndicatorUnselected;
            // A zero resource means setIndicatorRes was not called, so the dot is left without an
            // image.
            if (res != 0) {
                mIndicators.get(i).setImageResource(res);
            }
        }
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One item gives a count of 1 with no looping, and empty data gives 0.
            return mDatas.size() > 1 ? mDatas.size() * LOOP : mDatas.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final int realPosition = realPosition(position);
            // A new holder and a new view are made for every page that is instantiated.
            // destroyItem only removes the view.
            MZViewHolder<T> holder = mHolderCreator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), realPosition, mDatas.get(realPosition));
            view.setOnClickListener(v -> {
                if (mPageClickListener != null) {
                    // Reports the data index captured when the page was built, not the pager
                    // position.
                    mPageClickListener.onPageClick(v, realPosition);
                }
            });
            container.addView(view);
            // The view itself is the page key, which is what isViewFromObject compares against.
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    public interface BannerPageClickListener {
        void onPageClick(View view, int position);
    }
}
