/*
 * Builds a left and/or right drawer frame inside a DrawerLayout and opens or closes them in answer
 * to event-bus events. The constructor creates each requested frame through the Window and moves
 * it under frameRootParent. It then adds the frame's view to the layout, with a width taken from
 * the screen's shorter side. Last, it subscribes itself, on the main thread, to a single event
 * type built from the tag. onDestroy unsubscribes, and uninstall detaches whichever drawer frames
 * are still held.
 */
package com.calbemex.lab;

import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.eventbus.LABEventCallback;
import com.calbemex.lab.util.DisplayUtils;
import com.calbemex.lab.util.L;
import com.calbemex.library.eventbus.ThreadMode;

/**
 * 主界面下的左右两个抽屉控制。
 * <p>
 * 其中 DRAWER_EVENT_TYPE_PREFIX + tag 为抽屉操作事件类型
 * action=openLeft/openRight 打开左/右抽屉
 * action=closeLeft/closeRight 关闭左/右抽屉
 */
public class DrawerManager implements LABEventCallback {
    private static final String TAG = "DrawerManager";
    public static final String LEFT_DRAWER_FRAME = "LEFT_DRAWER";
    public static final String RIGHT_DRAWER_FRAME = "RIGHT_DRAWER";
    public static final String DRAWER_EVENT_TYPE_PREFIX = "LAB.Drawer_";

    private Window window;
    private DrawerLayout drawerLayout;
    private Frame leftDrawerFrame;
    private Frame rightDrawerFrame;

    /**
     * True only for the two fixed drawer ids, so callers can tell drawer frames from others.
     */
    public static boolean isDrawerFrameId(String id) {
        return LEFT_DRAWER_FRAME.equals(id) || RIGHT_DRAWER_FRAME.equals(id);
    }

    /**
     * @param leftWidthScaled 左抽屉宽度占屏幕短边的比例，0 时取 1/3，其余限制在 0.2~0.8 之间
     */
    public DrawerManager(Window window, DrawerLayout drawerLayout, String leftTypeName, String leftUri, float leftWidthScaled, String rightTypeName, String rightUri, float rightWidthScaled, String tag) {
        // A side is built only when its type name is non-empty. With neither side, the constructor
        // returns early: window and layout stay null and no subscription is made.
        boolean hasLeft = !TextUtils.isEmpty(leftTypeName);
        boolean hasRight = !TextUtils.isEmpty(rightTypeName);
        if (!hasLeft && !hasRight) {
            L.e(TAG, "installDrawer 必须至少有一个菜单!");
            return;
        }

        this.window = window;
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.right_edge_shadow, Gravity.LEFT);
        drawerLayout.setDrawerShadow(R.drawable.left_edge_shadow, Gravity.RIGHT);

        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics();
        // The shorter side keeps a drawer's width the same in portrait and landscape; for a
        // 1080x1920 display this is 1080.
        int minScreenWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ?
                displayMetrics.heightPixels : displayMetrics.widthPixels;

        if (hasLeft) {
            leftDrawerFrame = addDrawer(leftTypeName, LEFT_DRAWER_FRAME, leftUri, leftWidthScaled, minScreenWidth, Gravity.LEFT);
        }
        if (hasRight) {
            rightDrawerFrame = addDrawer(rightTypeName, RIGHT_DRAWER_FRAME, rightUri, rightWidthScaled, minScreenWidth, Gravity.RIGHT);
        }

        // An empty or null tag maps to DEFAULT, giving the event type "LAB.Drawer_DEFAULT"; each
        // tag therefore addresses its own manager.
        if (TextUtils.isEmpty(tag)) {
            tag = "DEFAULT";
        }
        String eventType = DRAWER_EVENT_TYPE_PREFIX + tag;
        LABEventBus.getInstance().subscribe(eventType, this, this, ThreadMode.MainThread);
    }

    private Frame addDrawer(String typeName, String id, String uri, float widthScaled, int minScreenWidth, int gravity) {
        int drawerWidth;
        // Worked values with minScreenWidth 1080: 0 gives 360, 0.9 is capped to 864, 0.1 is raised
        // to 216, and 0.5 gives 540. A negative value is below 0.2 and also gives 216.
        if (widthScaled == 0) {
            drawerWidth = minScreenWidth / 3;
        } else if (widthScaled > 0.8f) {
            drawerWidth = (int) (0.8f * minScreenWidth);
        } else if (widthScaled < 0.2f) {
            drawerWidth = (int) (0.2f * minScreenWidth);
        } else {
            drawerWidth = (int) (widthScaled * minScreenWidth);
        }

        // The id is passed as both id and name, with no callback or extra info.
        Frame drawerFrame = window.createFrame(typeName, id, id, uri, null, null);
        window.moveToState(drawerFrame, window.frameRootParent);

        DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(drawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT, gravity);
        drawerLayout.addView(drawerFrame.getView(), layoutParams);
        return drawerFrame;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public Frame getLeftDrawerFrame() {
        return leftDrawerFrame;
    }

    public Frame getRightDrawerFrame() {
        return rightDrawerFrame;
    }

    /**
     * Needed to stop event delivery; uninstall alone leaves the subscription in place.
     */
    public void onDestroy() {
        LABEventBus.getInstance().unregister(this);
    }

    /**
     * Detaches through the window given as argument and nulls each field, so later open or close
     * events for that side are ignored.
     */
    public void uninstall(Window window) {
        if (leftDrawerFrame != null) {
            window.detachFrame(leftDrawerFrame, leftDrawerFrame.getParent());
            leftDrawerFrame = null;
        }
        if (rightDrawerFrame != null) {
            window.detachFrame(rightDrawerFrame, rightDrawerFrame.getParent());
            rightDrawerFrame = null;
        }
    }

    @Override
    public void onEvent(LABEvent event, Object scope, ThreadMode threadMode) {
        // Unknown actions, and actions aimed at a side without a frame, do nothing.
        String action = event.optString(null);
        L.i(TAG, "onEvent() called with " + "event = ", event, " action=", action);

        if ("openLeft".equals(action)) {
            if (leftDrawerFrame != null) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        } else if ("closeLeft".equals(action)) {
            if (leftDrawerFrame != null) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        } else if ("openRight".equals(action)) {
            if (rightDrawerFrame != null) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        } else if ("closeRight".equals(action)) {
            if (rightDrawerFrame != null) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        }
    }
}
