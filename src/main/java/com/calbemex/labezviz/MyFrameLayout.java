package com.calbemex.labezviz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells its listener about every first finger down on it or its children,
 * before the children see the event. The event itself is dispatched as usual.
 */
public class MyFrameLayout extends FrameLayout {

    private OnTouchDownListener onTouchDownListener;

    public MyFrameLayout(Context context) {
        super(context);
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTouchDownListener(OnTouchDownListener onTouchDownListener) {
        this.onTouchDownListener = onTouchDownListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && onTouchDownListener != null) {
            onTouchDownListener.onDown();
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnTouchDownListener {
        void onDown();
    }
}
