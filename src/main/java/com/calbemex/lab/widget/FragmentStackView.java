package com.calbemex.lab.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Stacks fragments in this view's own id. A push slides the new fragment in from the right while
 * the one below slides left by behindOffsetScale of the width and is then hidden; a pop reverses
 * that. The shadow is drawn at the entering fragment's left edge.
 */
public class FragmentStackView extends FrameLayout {
    private static final int ANIM_DURATION = 300;

    private final ArrayList<Fragment> stack = new ArrayList<>();
    private final ArrayList<String> tags = new ArrayList<>();
    private FragmentManager fm;
    private Drawable shadow;
    private float behindOffsetScale = 0.3f;
    private int animCount;

    public FragmentStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fm = fm;
    }

    public void setShadow(int resId) {
        shadow = getResources().getDrawable(resId);
        setWillNotDraw(false);
    }

    public void setBehindOffsetScale(float behindOffsetScale) {
        this.behindOffsetScale = behindOffsetScale;
    }

    public void push(Fragment fragment, String tag, boolean anim) {
        Fragment below = peek();
        stack.add(fragment);
        tags.add(tag);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(getId(), fragment, tag);
        ft.commit();
        if (below != null) {
            slide(fragment, below, true, anim);
        }
    }

    /**
     * Replaces the top fragment.
     */
    public void replace(Fragment fragment, String tag, boolean anim) {
        if (stack.isEmpty()) {
            push(fragment, tag, anim);
            return;
        }
        Fragment top = stack.remove(stack.size() - 1);
        tags.remove(tags.size() - 1);
        stack.add(fragment);
        tags.add(tag);
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(top);
        ft.add(getId(), fragment, tag);
        ft.commit();
    }

    public void pop() {
        pop(true);
    }

    public void pop(boolean anim) {
        if (!stack.isEmpty()) {
            popByIndex(stack.size() - 1, true, anim);
        }
    }

    /**
     * Removes the fragments above index, and the one at index too when include is true.
     */
    public void popByIndex(int index, boolean include, boolean anim) {
        int from = include ? index : index + 1;
        if (from < 0 || from >= stack.size()) {
            return;
        }
        Fragment top = peek();
        // The top slides out over the new top and is removed at the end of its animation.
        boolean slideOut = anim && from > 0;
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = stack.size() - 1; i >= from; i--) {
            Fragment f = stack.remove(i);
            tags.remove(i);
            if (f != top || !slideOut) {
                ft.remove(f);
            }
        }
        Fragment newTop = peek();
        if (newTop != null) {
            ft.show(newTop);
        }
        ft.commit();
        if (slideOut) {
            slide(top, newTop, false, true);
        }
    }

    public Fragment peek() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public int getStackSize() {
        return stack.size();
    }

    public int getIndexByTag(String tag) {
        return tags.indexOf(tag);
    }

    public boolean isInAnimation() {
        return animCount > 0;
    }

    /**
     * Slides top in (push) or out (pop) over below, once both views exist. On a push the one below
     * is hidden at the end, on a pop top is removed.
     */
    private void slide(final Fragment top, final Fragment below, final boolean push, final boolean anim) {
        animCount++;
        post(new Runnable() {
            @Override
            public void run() {
                final View topView = top.getView();
                View belowView = below.getView();
                Runnable end = new Runnable() {
                    @Override
                    public void run() {
                        animCount--;
                        if (fm.isDestroyed()) {
                            return;
                        }
                        FragmentTransaction ft = fm.beginTransaction();
                        if (push) {
                            ft.hide(below);
                        } else {
                            ft.remove(top);
                        }
                        ft.commitAllowingStateLoss();
                    }
                };
                if (!anim || topView == null || belowView == null) {
                    end.run();
                    return;
                }
                int width = getWidth();
                topView.setTranslationX(push ? width : 0);
                belowView.setTranslationX(push ? 0 : -width * behindOffsetScale);
                belowView.animate().translationX(push ? -width * behindOffsetScale : 0).setDuration(ANIM_DURATION);
                topView.animate().translationX(push ? 0 : width).setDuration(ANIM_DURATION).withEndAction(end);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Fragment top = peek();
        if (shadow != null && animCount > 0 && top != null && top.getView() != null) {
            int left = (int) top.getView().getX();
            shadow.setBounds(left - shadow.getIntrinsicWidth(), 0, left, getHeight());
            shadow.draw(canvas);
        }
    }
}
