/*
 * Fits a SurfaceView to a height-to-width ratio. When a positive ratio is set, onMeasure shortens
 * whichever side is too long for that ratio and hands both sides to the superclass as EXACTLY
 * sizes. setHwRatio stores the ratio and asks for a new layout pass. The larger screen dimension,
 * captured at construction, stands in for a side the parent leaves UNSPECIFIED with size 0.
 */
package com.calbemex.labezviz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import com.calbemex.lab.util.L;

public class RatioSurfaceView extends SurfaceView {
    private static final String TAG = "RatioSurfaceView";

    public RatioSurfaceView(Context context) {
        super(context);
        init();
    }

    public RatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Larger of the screen width and height in pixels, so a side the parent leaves unconstrained
     * is never smaller than either screen edge.
     */
    private int defSize;

    private void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        defSize = dm.heightPixels;
        if (defSize < dm.widthPixels) {
            defSize = dm.widthPixels;
        }
    }

    /**
     * 宽高比例 不大于0 不限制大小
     */
    private float hwRatio = -1;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (hwRatio > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            float widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            float heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (widthMode == MeasureSpec.UNSPECIFIED && widthSize == 0) {
                widthSize = defSize;
            }
            if (heightMode == MeasureSpec.UNSPECIFIED && heightSize == 0) {
                heightSize = defSize;
            }
            // If a side is still 0, for example an EXACTLY 0 spec, the ratio can't be applied; a
            // warning is logged and the original specs pass through unchanged.
            if (heightSize != 0 && widthSize != 0) {
                float sizeRatio = heightSize / widthSize;
                // Example: a 1000 wide by 800 high space with ratio 0.5 has sizeRatio 0.8, so
                // height drops to 500; with ratio 1.0 it is 0.8 < 1.0, so width drops to 800.
                if (sizeRatio > hwRatio) {
                    heightSize = widthSize * hwRatio;
                } else if (sizeRatio < hwRatio) {
                    widthSize = heightSize / hwRatio;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(widthSize), MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(heightSize), MeasureSpec.EXACTLY);
            } else {
                L.w(TAG, "heightSize == 0 || widthSize == 0");
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only a changed value requests layout, so repeating the same ratio does not remeasure.
     */
    public void setHwRatio(float hwRatio) {
        if (this.hwRatio != hwRatio) {
            this.hwRatio = hwRatio;
            requestLayout();
        }
    }
}
