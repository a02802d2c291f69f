/*
 * Serves a fixed list of fragments to a ViewPager through FragmentPagerAdapter, pairing each page
 * with the title at the same index.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * The page count comes from titles, so fragments must have at least titles.length entries, or
 * getItem throws.
 */
public class PatientTabFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private Context ctx;
    private String[] titles;

    public PatientTabFragmentAdapter(List<Fragment> fragments, String[] titles, FragmentManager fm, Context ctx) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
        this.ctx = ctx;
    }

    /**
     * Skipping the parent's detach keeps each created fragment attached when its page leaves the
     * offscreen range, so its view is never torn down and rebuilt, at the cost of holding every
     * visited page in memory.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 不销毁页面，保留已创建的 Fragment
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // This shares its bound with getCount, so every position the pager asks about falls inside
        // titles.
        return titles[position];
    }
}
