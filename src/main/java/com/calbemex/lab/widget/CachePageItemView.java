package com.calbemex.lab.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbemex.lab.util.ViewCapture;

/**
 * A pager page holding a frame's view; the capture is not used yet.
 */
public class CachePageItemView extends FrameLayout {
    public CachePageItemView(Context context, View itemView, ViewCapture viewCapture) {
        super(context);
        addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
