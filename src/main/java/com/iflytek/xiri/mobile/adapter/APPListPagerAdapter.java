/*
 * Serves a fixed list of prebuilt views to a ViewPager. Each page object is the View itself, so
 * instantiateItem attaches it, isViewFromObject compares by identity, and destroyItem detaches it
 * again.
 */
package com.iflytek.xiri.mobile.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over fixed page views (the app grid and the recommended page). Each page is
 * added to the pager when instantiated and removed when destroyed.
 */
public class APPListPagerAdapter extends PagerAdapter {
    /**
     * Held by reference, so later changes to the list change the count, though the pager sees them
     * only after notifyDataSetChanged.
     */
    private List<View> mViews;

    public APPListPagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // addView throws for a view that still has a parent, so destroyItem must have removed it
        // before it is instantiated again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
