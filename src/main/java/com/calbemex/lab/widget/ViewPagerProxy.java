/*
 * Wraps one of two pager types, chosen by constructor, and forwards adapter, page and child-view
 * calls to whichever field is set.
 */
package com.calbemex.lab.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * One face for a StaticViewPager or a NoScrollViewPager.
 */
public class ViewPagerProxy {
    /**
     * Only one of these two fields is set; each method tests staticViewPager first and otherwise
     * uses viewPager.
     */
    private StaticViewPager staticViewPager;
    private NoScrollViewPager viewPager;

    public ViewPagerProxy(StaticViewPager staticViewPager) {
        this.staticViewPager = staticViewPager;
    }

    public ViewPagerProxy(NoScrollViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public View getView() {
        return staticViewPager != null ? staticViewPager : viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (staticViewPager != null) {
            staticViewPager.setAdapter(adapter);
        } else {
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Casts the wrapped pager to a ViewGroup to detach a page view from it.
     */
    public void removeView(View view) {
        ((android.view.ViewGroup) getView()).removeView(view);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (staticViewPager != null) {
            staticViewPager.setCurrentItem(item, smoothScroll);
        } else {
            viewPager.setCurrentItem(item, smoothScroll);
        }
    }
}
