/*
 * A FrameLayout that holds every page of a PagerAdapter as a child at the same time and switches
 * pages by visibility and alpha fades instead of swiping. setAdapter registers an observer and
 * builds all pages. Any data change resets to page 0 and rebuilds every child. setCurrentItem
 * hides the old child, shows the new one and then reports the new index to the page-change
 * listener. Child index i is treated as adapter position i, which relies on each instantiateItem
 * call adding exactly one child in order.
 */
package com.calbemex.lab.widget;

import android.animation.Animator;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class StaticViewPager extends FrameLayout {

    private static final String TAG = "StaticViewPager";

    private PagerAdapter mAdapter;
    private int mCurItem;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public StaticViewPager(Context context) {
        super(context);
        init();
    }

    public StaticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StaticViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout draws nothing itself; its children still draw.
        setWillNotDraw(true);
        setChildrenDrawingOrderEnabled(true); // so getChildDrawingOrder() works
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // With mCurItem 2 and four children the order is 2, 0, 1, 3: the current page is drawn
        // first and the other indices keep their order.
        if (mCurItem >= 0) {
            if (i == 0) {
                i = mCurItem; // current item is drawn first
            } else if (i <= mCurItem) {
                i = i - 1; // shift the items before the current one back by one
            }
        }
        return i;
    }

    /**
     * A change and an invalidation both rebuild all pages from scratch.
     */
    private DataSetObserver mPagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public void setAdapter(PagerAdapter adapter) {
        // Old children go and the position resets to 0 before the new adapter is populated.
        if (mAdapter != null) {
            removeAllViews();
            mAdapter.unregisterDataSetObserver(mPagerObserver);
            mCurItem = 0;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mPagerObserver);
            populateAll();
        }
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean anim) {
        if (mAdapter == null || mAdapter.getCount() == 0) return;
        // Out-of-range positions are clamped to the first or last page. With no pages nothing
        // changes.
        if (item < 0) {
            item = 0;
        } else if (item >= mAdapter.getCount()) {
            item = mAdapter.getCount() - 1;
        }
        // Choosing the current page again does nothing and does not notify the listener.
        if (mCurItem != item) {
            final View oldItemView = getChildAt(mCurItem);
            final View newItem = getChildAt(item);
            if (anim) {
                // Stops any fade still running on the old page before a new one starts.
                oldItemView.animate().cancel();
                // A page that is already hidden is not faded again.
                if (oldItemView.getVisibility() == VISIBLE) {
                    oldItemView.animate().alpha(0).setDuration(330).setStartDelay(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Listener cleared so later animations on this view do not hide it
                            // again.
                            oldItemView.setVisibility(GONE);
                            oldItemView.animate().setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                }
                // The listener is cleared before cancel, so a pending fade-out on this page cannot
                // set it GONE while it is being shown.
                newItem.animate().setListener(null).cancel();
                if (newItem.getAlpha() == 0) newItem.setAlpha(0.1f);
                if (newItem.getVisibility() != VISIBLE) newItem.setVisibility(VISIBLE);
                // The fade-in runs from 200 to 330 ms, ending when the 330 ms fade-out of the old
                // page ends.
                newItem.animate().alpha(1).setDuration(130).setStartDelay(200).start();
            } else {
                newItem.setAlpha(1);
                newItem.setVisibility(VISIBLE);
                oldItemView.setVisibility(GONE);
            }
            // The listener sees the new index only after the switch is done.
            mCurItem = item;
            if (mOnPageChangeListener != null) mOnPageChangeListener.onPageSelected(item);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    private void populateAll() {
        final PagerAdapter adapter = mAdapter;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            adapter.instantiateItem(this, i);
            View item = getChildAt(i);
            if (i == mCurItem) {
                item.setVisibility(VISIBLE);
            } else {
                // Non-current pages are INVISIBLE rather than GONE, so they are still laid out.
                // They sit at alpha 0.1, which is where their first fade-in starts.
                item.setAlpha(0.1f);
                item.setVisibility(INVISIBLE);
            }
        }
    }

    private void dataSetChanged() {
        // The reset happens silently: the page-change listener is not told.
        mCurItem = 0;
        removeAllViews();
        populateAll();
    }
}
