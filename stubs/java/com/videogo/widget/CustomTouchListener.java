// Stand-in for the Ezviz SDK's CustomTouchListener: turns taps, pinches and one-finger drags on a
// video view into its callbacks; not the vendor's code.
package com.videogo.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The zoom is kept as a scale between 1 and the maximum given to setSacaleRect, and as the
 * rectangle the whole picture covers in view pixels (the current rect), which always covers the
 * view's own rect (the original rect). A pinch scales about the fingers' midpoint; a drag while
 * zoomed moves the current rect. Every change is reported with onZoomChange.
 */
public abstract class CustomTouchListener implements View.OnTouchListener {

    public static final int DRAG_LEFT = 1;
    public static final int DRAG_RIGHT = 2;
    public static final int DRAG_UP = 3;
    public static final int DRAG_DOWN = 4;

    /** The mode passed to onEnd. */
    public static final int MODE_DRAG = 1;
    public static final int MODE_ZOOM = 2;

    /** One finger down, not yet moved past the touch slop: lifting it is a tap. */
    private static final int STATE_TAP = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_ZOOM = 2;
    /** The gesture is over or was refused; the rest of it is ignored until the next touch down. */
    private static final int STATE_DONE = 3;

    private int state = STATE_DONE;
    private float maxScale = 1;
    private float scale = 1;
    private CustomRect oRect = new CustomRect(0, 0, 0, 0);
    private CustomRect curRect = oRect;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private float startDistance;
    private float startScale;
    private long lastTapTime = -1;

    public abstract boolean canZoom(float scale);

    public abstract boolean canDrag(int direction);

    public abstract void onSingleClick();

    public abstract void onDoubleClick(MotionEvent e);

    /** A pinch starts, at the current scale. */
    public abstract void onZoom(float scale);

    public abstract void onZoomChange(float scale, CustomRect oRect, CustomRect curRect);

    /** distance is the move along the direction in pixels, rate that move over the view's size in that direction. */
    public abstract void onDrag(int direction, float distance, float rate);

    public abstract void onEnd(int mode);

    /**
     * Sets the view's rect and the largest scale. The zoom starts over at scale 1.
     */
    public void setSacaleRect(float maxScale, int left, int top, int right, int bottom) {
        this.maxScale = maxScale;
        oRect = new CustomRect(left, top, right, bottom);
        curRect = oRect;
        scale = 1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = STATE_TAP;
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (state == STATE_DRAG) {
                    onEnd(MODE_DRAG);
                }
                state = STATE_DONE;
                if (event.getPointerCount() == 2) {
                    float distance = spacing(event);
                    if (distance > 0 && canZoom(scale)) {
                        state = STATE_ZOOM;
                        startDistance = distance;
                        startScale = scale;
                        onZoom(scale);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_ZOOM && event.getPointerCount() >= 2) {
                    zoom(event);
                } else if (state == STATE_TAP) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                        state = STATE_DRAG;
                        drag(event);
                    }
                } else if (state == STATE_DRAG) {
                    drag(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (state == STATE_ZOOM) {
                    onEnd(MODE_ZOOM);
                }
                state = STATE_DONE;
                break;
            case MotionEvent.ACTION_UP:
                if (state == STATE_TAP) {
                    tap(event);
                } else if (state == STATE_DRAG) {
                    onEnd(MODE_DRAG);
                }
                state = STATE_DONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_DRAG) {
                    onEnd(MODE_DRAG);
                } else if (state == STATE_ZOOM) {
                    onEnd(MODE_ZOOM);
                }
                state = STATE_DONE;
                break;
            default:
                break;
        }
        return true;
    }

    /** A second tap within the double-tap timeout of the first is a double click, else a single click. */
    private void tap(MotionEvent event) {
        long time = event.getEventTime();
        if (lastTapTime >= 0 && time - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
            lastTapTime = -1;
            onDoubleClick(event);
        } else {
            lastTapTime = time;
            onSingleClick();
        }
    }

    private void zoom(MotionEvent event) {
        float newScale = startScale * spacing(event) / startDistance;
        newScale = Math.max(1, Math.min(maxScale, newScale));
        if (newScale == scale || !canZoom(newScale)) {
            return;
        }
        // Scales the current rect about the fingers' midpoint.
        float fx = (event.getX(0) + event.getX(1)) / 2;
        float fy = (event.getY(0) + event.getY(1)) / 2;
        float f = newScale / scale;
        scale = newScale;
        setCurRect(fx + (curRect.getLeft() - fx) * f, fy + (curRect.getTop() - fy) * f,
                fx + (curRect.getRight() - fx) * f, fy + (curRect.getBottom() - fy) * f);
    }

    private void drag(MotionEvent event) {
        float dx = event.getX() - lastX;
        float dy = event.getY() - lastY;
        lastX = event.getX();
        lastY = event.getY();
        if (dx == 0 && dy == 0) {
            return;
        }
        int direction;
        float distance;
        float size;
        if (Math.abs(dx) >= Math.abs(dy)) {
            direction = dx > 0 ? DRAG_RIGHT : DRAG_LEFT;
            distance = Math.abs(dx);
            size = oRect.getRight() - oRect.getLeft();
        } else {
            direction = dy > 0 ? DRAG_DOWN : DRAG_UP;
            distance = Math.abs(dy);
            size = oRect.getBottom() - oRect.getTop();
        }
        if (!canDrag(direction)) {
            return;
        }
        onDrag(direction, distance, size > 0 ? distance / size : 0);
        if (scale > 1) {
            setCurRect(curRect.getLeft() + dx, curRect.getTop() + dy,
                    curRect.getRight() + dx, curRect.getBottom() + dy);
        }
    }

    /** Moves the rect back over the view's rect where it left an edge uncovered, keeps it and reports it. */
    private void setCurRect(float left, float top, float right, float bottom) {
        float shiftX = 0;
        if (left > oRect.getLeft()) {
            shiftX = oRect.getLeft() - left;
        } else if (right < oRect.getRight()) {
            shiftX = oRect.getRight() - right;
        }
        float shiftY = 0;
        if (top > oRect.getTop()) {
            shiftY = oRect.getTop() - top;
        } else if (bottom < oRect.getBottom()) {
            shiftY = oRect.getBottom() - bottom;
        }
        curRect = new CustomRect(left + shiftX, top + shiftY, right + shiftX, bottom + shiftY);
        onZoomChange(scale, oRect, curRect);
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
