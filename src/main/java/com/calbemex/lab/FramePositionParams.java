/*
 * Holds one child view's placement in pixels, as margins plus a size. It converts values given in
 * WebView units (density 1) into device pixels and turns them into layout params for a FrameLayout
 * or a LABWebView. The fields are public and mutable. The fromWebViewUnit factories scale each
 * coordinate with dp2px, but turn a negative width or height into MATCH_PARENT instead of scaling
 * it.
 */
package com.calbemex.lab;

import android.content.res.Resources;
import android.widget.FrameLayout;

/**
 * 容器定位布局参数
 */
public class FramePositionParams {
    public static final int POSITION_ABSOLUTE = 0;
    public static final int POSITION_FIXED = 1;
    /**
     * The value -1 equals the platform's LayoutParams.MATCH_PARENT, so width and height can go
     * straight into layout param constructors.
     */
    public static final int MATCH_PARENT = -1;

    /**
     * left, top, right and bottom are margins in pixels. width and height are pixels or
     * MATCH_PARENT.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    public int right;
    public int bottom;
    public int position = POSITION_ABSOLUTE;

    /**
     * Read once from the system resources when the class loads, then reused by every dp2px call.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    public static int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input. For
        // example, density 1.5 and dp 3 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * DENSITY + 0.5f);
    }

    public FramePositionParams() {

    }

    public FramePositionParams(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public FramePositionParams(int left, int top, int width, int height, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * WebView所用单位为: 以Density=1为基础换算的单位，所以，需要做个单位转换
     *
     * @param width  负数代表MATCH_PARENT
     * @param height 负数代表MATCH_PARENT
     */
    public static FramePositionParams fromWebViewUnit(int left, int top, int width, int height) {
        // Example at density 2: (10, 20, -1, 50) becomes left 20, top 40, width MATCH_PARENT,
        // height 100. A width of 0 stays 0, not MATCH_PARENT.
        return new FramePositionParams(dp2px(left), dp2px(top), width < 0 ? MATCH_PARENT : dp2px(width), height < 0 ? MATCH_PARENT : dp2px(height));
    }

    /**
     * WebView所用单位为: 以Density=1为基础换算的单位，所以，需要做个单位转换
     *
     * @param width  负数代表MATCH_PARENT
     * @param height 负数代表MATCH_PARENT
     */
    public static FramePositionParams fromWebViewUnit(int left, int top, int width, int height, int right, int bottom) {
        // right and bottom are always scaled, with no negative check.
        return new FramePositionParams(dp2px(left), dp2px(top), width < 0 ? MATCH_PARENT : dp2px(width), height < 0 ? MATCH_PARENT : dp2px(height), dp2px(right), dp2px(bottom));
    }

    public FrameLayout.LayoutParams createFrameLayoutParams() {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
        p.leftMargin = left;
        p.topMargin = top;
        p.rightMargin = right;
        p.bottomMargin = bottom;
        return p;
    }

    public LABWebView.LayoutParams createLABWebViewLayoutParams() {
        // The arguments are size first, then the left, top, right, bottom margins, all in pixels.
        return new LABWebView.LayoutParams(width, height,
                left, top, right, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FramePositionParams that = (FramePositionParams) o;

        // The position field is not compared, so two params that differ only in position are
        // equal.
        return left == that.left && top == that.top && width == that.width && height == that.height && right == that.right && bottom == that.bottom;

    }

    @Override
    public String toString() {
        return "FramePositionParams{" +
                "left=" + left +
                ", top=" + top +
                ", width=" + width +
                ", height=" + height +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
