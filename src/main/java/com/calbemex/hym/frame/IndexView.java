package com.calbemex.hym.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A side index showing A to Z from top to bottom, each letter in an equal share of the height.
 * A touch reports the letter under it to the listener.
 */
public class IndexView extends View {
    private static final String[] WORDS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnWordChangedListener onWordChangedListener;
    private int lastIndex = -1;

    public IndexView(Context context) {
        this(context, null);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param size text size in sp
     */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setOnWordChangedListener(OnWordChangedListener onWordChangedListener) {
        this.onWordChangedListener = onWordChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellHeight = (float) getHeight() / WORDS.length;
        float x = getWidth() / 2f;
        // Moves the baseline so each letter is centred vertically in its cell.
        float baselineOffset = -(paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < WORDS.length; i++) {
            canvas.drawText(WORDS[i], x, cellHeight * i + cellHeight / 2 + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Each touch reports its first letter, even the one reported last time.
                lastIndex = -1;
            }
            // Touches above or below the view count as the first or last letter.
            int index = (int) (event.getY() * WORDS.length / getHeight());
            if (index < 0) {
                index = 0;
            } else if (index >= WORDS.length) {
                index = WORDS.length - 1;
            }
            if (index != lastIndex) {
                lastIndex = index;
                if (onWordChangedListener != null) {
                    onWordChangedListener.onWordChanged(WORDS[index]);
                }
            }
        }
        return true;
    }

    public interface OnWordChangedListener {
        void onWordChanged(String word);
    }
}
